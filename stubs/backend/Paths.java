// Stand-in for the app's own server: the URL paths, each as WapleSDKJniManager builds it (base URL + path).
package backend;

public interface Paths {
    String AUTH = "auth";                       // getAuthUrl: client RSA key in, user key out
    String AUTH_SERVER = "auth/server";         // getAuth2Url: server RSA key {m, e}
    String WIFI_KEYS = "wifi/keys";             // getWapleDataFromEncUrl, getWapleDataforSvc
    String WIFI_SHARE = "wifi/share";           // getWapleDataPutEncUrl
    String ADS_FRONT = "ads/front";             // getFrontAdUrl
    String ADS_TRACK = "ads/track";             // getAdTrackerUrl
    String STATS_EVENTS = "stats/events";       // getEventTrackingUrl
    String STATS_TOTAL = "stats/total";         // getTotalCountUrl
    String PUSH_REGISTER = "push/register";     // getRegiUrl
    String PUSH_OPENED = "push/opened";         // getPushbackUrl
    String SHOPS_NEAR = "shops/near";           // getLOCSHPUrl
    String SHOPS_CLICK = "shops/click";         // getPremiumStaticUrl
    String SHOPS_DETAIL = "shops/detail";       // getSDINUrl
    String SHOPS_REVIEWS = "shops/reviews";     // getSCOMSUrl
    String SHOPS_REVIEWS_ADD = "shops/reviews/add"; // getSCMAUrl
    String VENUE_TEXTS = "venues/texts";        // getUserTextGetUrl
    String VENUE_TEXTS_ADD = "venues/texts/add"; // getUserTextPutUrl
    String VENUES = "v2/venues/";               // getFoursquareUrl (+ "explore" or a venue id)
    String GEOCODE = "maps/api/geocode/json";   // getGeocodingUrl
    String LOGIN = "account/login";             // getLoginUrl
    String LOGOUT = "account/logout";           // getLogoutUrl
    String COINS = "account/coins";             // getCoinUrl
    String BONUS = "account/bonus";             // getExtraCoinUrl
    String REWARDS = "account/rewards";         // getRewardUrl
    String SHARES = "account/shares";           // getSharehistoryUrl
    String SHARES_DELETE = "account/shares/delete"; // getDeleteUrl
    String VERSION = "app/version";             // getVersionCheckUrl
    String PAGE_NOTICE = "pages/notice";        // getNoticeUrl (+ "?country=" + code)
    String PAGE_EVENT = "pages/event";          // getEventUrl (+ "?userkey=...")
    String PAGE_GIFTICON = "pages/gifticon";    // getWithdrawUrl (+ "?a=...&b=..." with '=' as '@', '/' as '$')
}
