package com.welmenia.api;

import com.welmenia.model.Component;
import com.welmenia.model.ComponentMp;

/**
 * Storage for the platform Component record and the authorized ComponentMp accounts, looked up by
 * component appid, account appid or merchant id.
 */
public interface ComponentApi {
	
	/**
	 * 保存更新公众平台组件信息
	 * @param component
	 * */
	public void saveOrUpdateComponent(Component component);
	
	/**
	 * 根据组件appid查找组件信息
	 * @param componentAppid
	 * @return Component
	 * */
	public Component findComponent(String componentAppid);
	
	/**
	 * 保存更新公众号信息
	 * @param componentMp
	 * */
	public void saveOrUpdateComponentMp(ComponentMp componentMp);
	
	/**
	 * 根据公众号appid查找公众号信息
	 * @param appid
	 * @return ComponentMp
	 * */
	public ComponentMp findComponentMpByAppid(String appid);
	
	/**
	 * 根据商户号查找公众号信息
	 * @param merchantId
	 * @return ComponentMp
	 * */
	public ComponentMp findComponentMpByMerchantId(String merchantId);
	
	public Component getComponent();

}
