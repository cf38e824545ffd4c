/*
 * Runs one Wi-Fi connection attempt at a time through a shared singleton and reports the outcome
 * to a ConnectionListener. Callers call setTarget, then enable (or its Handler variant) to start a
 * 20-second timeout, and pass Wi-Fi broadcasts to processIntent. processIntent reports success
 * when the connected SSID matches the target. On a wrong network or an authentication error it
 * reconnects through WifiUtil.connectWifi, and it gives up once the retries are spent. Success,
 * failure and timeout all end in disable(), which clears the target and listener.
 */
package net.norvito.waplesdk;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.os.Handler;

import net.norvito.waple.R;

public class WifiConnector {

	private static WifiConnector instance;
	/**
	 * Gates processIntent, which ignores broadcasts unless an attempt is running.
	 */
	private boolean running;
	private CountDownTimer timer;
	/**
	 * Seconds counted by the Handler variant of enable.
	 */
	private int tickCount;
	private WifiManager wifiManager;
	private WifiNetwork target;
	private String targetPassword = "";
	private Context context;
	private ConnectionListener listener;
	private boolean showToast = false;
	/**
	 * Set by a supplicant authentication error, so a later timeout is reported as onConnectionFail
	 * instead of onConnectionTimeout.
	 */
	private boolean authError;
	boolean cancelled = false;

	/**
	 * Reconnects left. enable resets this to 3, and retries after a wrong network and after an
	 * authentication error share it.
	 */
	private int retriesLeft;

	public static WifiConnector getInstance() {
		if (instance == null) {
			instance = new WifiConnector();
		}
		return instance;
	}

	private WifiConnector() {
	}

	public void setTarget(Context context, ConnectionListener listener, WifiNetwork wifiEntry, String password,
			boolean showToast) {
        this.context = context;
        this.listener = listener;
		this.target = wifiEntry;
		this.targetPassword = password;
		this.showToast = showToast;
	}

	/**
	 * Throws unless setTarget has supplied a context, a listener and a target.
	 */
	public void enable() throws Exception {
		if (context == null || listener == null || target == null) {
			throw new Exception("setTarget Method call first");
		}

		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		retriesLeft = 3;
		// The timer is built once and reused. Cancelling and starting it again restarts the full
		// 20 seconds on each call.
		if (timer == null) {
			timer = new CountDownTimer(20 * 1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					// If disconnect reports failure, the current network is disabled instead.
					if (!wifiManager.disconnect()) {
						wifiManager.disableNetwork(wifiManager.getConnectionInfo().getNetworkId());
					}

					if (WifiConnector.this.authError) {
						if(listener != null){
                            listener.onConnectionFail();
                        }
					} else {
						if(listener != null){
                            listener.onConnectionTimeout();
                        }
					}
					disable();
				}
			};
		}
		timer.cancel();
		timer.start();
		running = true;
	}

	/**
	 * Handler-driven variant that ticks once per second and times out after 20 ticks, counted
	 * afresh on each call. It stops rescheduling once disable() sets cancelled.
	 */
	public void enable(final Handler h) {
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		retriesLeft = 3;
		tickCount = 0;
		cancelled = false;
		final Runnable r = new Runnable() {

			@Override
			public void run() {
				tickCount++;
				if (tickCount < 20) {
					// wait 1 sec
				} else {
					// timeout
					if (!wifiManager.disconnect()) {
						wifiManager.disableNetwork(wifiManager.getConnectionInfo().getNetworkId());
					}
					if (authError) {
                        if(listener != null){
                            listener.onConnectionFail();
                        }
					} else {
                        if(listener != null){
                            listener.onConnectionTimeout();
                        }
					}

					disable();
				}
				if (!cancelled) {
					h.postDelayed(this, 1000);
				}
			}

		};
		if (!cancelled) {
			h.postDelayed(r, 1000);
		}
		running = true;
	}

	/**
	 * Setting cancelled stops the Handler loop, and nulling the listener stops further callbacks.
	 * After this, getLastSuccessResult sees no target.
	 */
	public void disable() {
		if (timer != null) {
			timer.cancel();
		}
		running = false;
		target = null;
		targetPassword = "";
		cancelled = true;
		authError = false;
		listener = null;
	}

	public void processIntent(Intent intent) {
		if (target == null || !isRunning()) {
			return;
		}
		String action = intent.getAction();
		switch (action) {
		case WifiManager.NETWORK_STATE_CHANGED_ACTION:
			NetworkInfo networkInfoFromNSCI = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (networkInfoFromNSCI == null)
				break;

			switch (networkInfoFromNSCI.getDetailedState()) {
			case CONNECTED:
				// get info
				String ssid = networkInfoFromNSCI.getExtraInfo();
				if (ssid == null) {
					WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
					if (wifiInfo != null) {
						ssid = wifiInfo.getSSID();
					} else {
						wifiInfo = wifiManager.getConnectionInfo(); // use active info
						if (wifiInfo != null) {
							ssid = wifiInfo.getSSID();
						}
					}
				}
				if (ssid == null) {
					ssid = "";
				}
				// Quotes are removed because the connection reports the SSID in quotes, while the
				// scan result's SSID has none.
				if (target != null && ssid.replace("\"", "").equals(target.mInternalResult.SSID)) {
					// connected to correct network!
					if (context != null && showToast) {
						ToastHelper.getInstance(context).showToast(String.format("'%s' %s",
								target.mInternalResult.SSID,
								context.getResources().getString(R.string.net_norvito_waplesdk_connected)));

					}

                    if(listener != null){
                        listener.onConnnectionComplete();
                    }

					disable();
				} else if (target != null && !ssid.replace("\"", "").equals(target.mInternalResult.SSID)) {
					// connected to the wrong network
					if (retriesLeft == 0) {
						// no more tries..  fail.
						if (context != null && target != null && showToast) {
							ToastHelper.getInstance(context).showToast(String.format("'%s' %s",
									target.mInternalResult.SSID,
									context.getResources().getString(R.string.net_norvito_waplesdk_connect_fail)));
						}

                        if(listener != null){
                            listener.onConnectionTimeout();
                        }

						disable();
					} else {
						// try again.
						WifiUtil.connectWifi(context, target.mInternalResult, targetPassword);
						// Starting from 3, a wrong network triggers three reconnects, and the
						// fourth wrong connection reports a timeout.
						--retriesLeft;
					}
				}
				break;
            default:
                break;
			}

			break;
		case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
			SupplicantState supState = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

			// With only a default branch, every supplicant state is checked for an error extra,
			// and only an authentication error acts.
			switch (supState) {

            default:
                if (!intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)) {
                    break;
                }
                int supError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);

                if (supError == WifiManager.ERROR_AUTHENTICATING) {
                    authError = true;
                    if (retriesLeft == 0) {
                        // no more tries..  fail.
                        if(listener != null){
                            listener.onConnectionFail();
                        }

                        disable();
                    } else {
                        // try again.
                        WifiUtil.connectWifi(context, target.mInternalResult, targetPassword);
                        --retriesLeft;
                    }

                }
                break;
			}
			break;
        default:
            break;
		}
	}

	/**
	 * Pairs a target network with its password.
	 */
	class ConnectResult {
		WifiNetwork result;
		String password;
	}

	/**
	 * disable() clears the target, so after completion or failure this returns a null result and
	 * an empty password.
	 */
	public ConnectResult getLastSuccessResult() {
		ConnectResult con_res = new ConnectResult();
		con_res.result = target;
		con_res.password = targetPassword;
		return con_res;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Each of these callbacks is followed by disable(), so a listener hears one outcome per
	 * attempt.
	 */
	interface ConnectionListener {
		void onConnectionFail();

		void onConnectionTimeout();

		void onConnnectionComplete();
	}
}
