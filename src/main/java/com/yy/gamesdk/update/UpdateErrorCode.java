package com.yy.gamesdk.update;

public enum UpdateErrorCode
{
	NoError,  //没有错误
	NoNewVersion, //APP已经是最新版本
	BigVersion, //客户端版本非法
	GetNewVersionError,//判断最新的apk版本遇到错误
	DownError, //下载apk错误
    Cancel  //用户取消
}
