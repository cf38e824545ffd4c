package net.norvito.waplesdk;

/**
 * 서비스 다이얼로그의 액션버튼을 클릭했을 때의 핸들러다.
 */
public interface ActionListener {
	/**
	 * Called with the DialogBuilder whose action button was clicked.
	 */
	public void onActionClicked(DialogBuilder db);
}
