package com.valdanix.ytj.data.service;

import com.valdanix.ytj.data.dto.CsParamDto;

import java.util.List;

/**
 * 
 * @Description 微型气象
 */
public interface IYtjCsWeDataService {

	//设置上传数据间隔 deviceIds：设备id
	void setUploadInterval(List<String> deviceIds, CsParamDto param, Integer dataUploadInterval);
}
