/*
 * Declares a setter and getter pair for attaching a ZalterenTargetingParameters instance to an ad
 * client object and reading it back; it defines no behaviour itself.
 */
package jp.zalteren.android;

public interface ZalterenTargetingAPI {
	
	/**
	 * ZalterenClient関連オブジェクトにTargeting情報をセットします。
	 * インタースティシャル広告とバナー広告両方にセットしたい場合はそれぞれに対して呼び出す必要があります。
	 * 
	 * @param targetingParams ZalterenTargetingParametersのインスタンス
	 */
	public void setTargetingParams(ZalterenTargetingParameters targetingParams);
	
	/**
	 * ZalterenClient関連オブジェクトにセットされているTargeting情報を取得します。
	 * 
	 * @return ZalterenTargetingParametersのインスタンス
	 */
	public ZalterenTargetingParameters getTargetingParams();

}
