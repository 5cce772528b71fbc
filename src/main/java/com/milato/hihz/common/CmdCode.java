/*
 * Defines integer codes for the camera's Wi-Fi command set and its negative return values, grouped
 * by the thousands digit: 1xxx photo capture, 2xxx movie recording and live view, 3xxx Wi-Fi and
 * system settings, 4xxx files and thumbnails, and 5001 for upload. Each command value is written
 * as 0x00000000 plus a decimal offset, which evaluates to the offset itself, so 0x00000000 + 2001
 * is 2001. These are static final int fields with constant initializers, so the compiler inlines
 * them into the code that uses them. A changed value takes effect only where that code is
 * recompiled.
 */
package com.milato.hihz.common;

/**
 * @description Static Command & Response codes
 */
public class CmdCode {

    /*===========================================================
                        拍照和录像
     ----------------------------------------------------------*/
    public final static int 	    WIFIAPP_CMD_CAPTURE = 										0x00000000 	+ 1001; // 拍照
    /**
     * Photo codes follow WIFIAPP_CMD_CAPTURE in order, from 1001 to 1003.
     */
    public final static int 	    WIFIAPP_CMD_CAPTURESIZE = 									0x00000000 	+ 1002; // 拍照大小
    public final static int 	    WIFIAPP_CMD_FREE_PIC_NUM = 									0x00000000 	+ 1003; // 剩余照片数目

    /**
     * Movie codes run without a gap from 2001 to 2024, and 2024 is assigned twice below.
     */
    public final static int 	    WIFIAPP_CMD_RECORD = 									0x00000000 	+ 2001; // 开始录影/录影停止
    public final static int 	    WIFIAPP_CMD_MOVIE_REC_SIZE = 									0x00000000 	+ 2002; // 录影大小
    public final static int 	    WIFIAPP_CMD_CYCLIC_REC = 									0x00000000 	+ 2003; // 循环录影大小
    public final static int 	    WIFIAPP_CMD_MOVIE_HDR = 									0x00000000 	+ 2004; // HDR
    public final static int 	    WIFIAPP_CMD_MOVIE_EV = 									0x00000000 	+ 2005; // 曝光值（EV）
    public final static int 	    WIFIAPP_CMD_MOTION_DET = 									0x00000000 	+ 2006; // 运动侦测
    public final static int 	    WIFIAPP_CMD_MOVIE_AUDIO = 									0x00000000 	+ 2007; // 录音
    public final static int 	    WIFIAPP_CMD_DATEIMPRINT = 									0x00000000 	+ 2008; // 日期打印
    public final static int 	    WIFIAPP_CMD_MAX_RECORD_TIME = 								0x00000000 	+ 2009; // 影片最大录制时间
    public final static int 	    WIFIAPP_CMD_MOVIE_LIVEVIEW_SIZE = 							0x00000000 	+ 2010; // 影片即时检视大小
    public final static int 	    WIFIAPP_CMD_MOVIE_GSENSOR_SENS = 							0x00000000 	+ 2011; // 重力感应器侦测灵敏度
    public final static int 	    WIFIAPP_CMD_SET_AUTO_RECORDING = 							0x00000000 	+ 2012; // 自动录制设定
    public final static int 	    WIFIAPP_CMD_MOVIE_REC_BITRATE = 								0x00000000 	+ 2013; // 录影位元比率
    public final static int 	    WIFIAPP_CMD_MOVIE_LIVEVIEW_BITRATE = 						0x00000000 	+ 2014; // 影片即时检视位元比率
    public final static int 	    WIFIAPP_CMD_MOVIE_LIVEVIEW_START = 							0x00000000 	+ 2015; // 影片即时检视串流
    public final static int 	    WIFIAPP_CMD_MOVIE_RECORDING_TIME = 							0x00000000 	+ 2016; // 影片录制时间
    public final static int 	    WIFIAPP_CMD_MOVIE_REC_TRIGGER_RAWENC = 						0x00000000 	+ 2017; // 影片录制 Trigger Rawenc
    public final static int 	    WIFIAPP_CMD_MOVIE_GET_RAWENC_JPG = 							0x00000000 	+ 2018; // 影片录制Ｊpg 档取得
    public final static int 	    WIFIAPP_CMD_MOVIE_GET_LIVEVIEW_FMT = 						0x00000000 	+ 2019; // Liveview Codec 取得
    public final static int 	    WIFIAPP_CMD_MOVIE_CONTRAST = 								0x00000000 	+ 2020; // 影片对比度
    public final static int 	    WIFIAPP_CMD_TWOWAY_AUDIO = 									0x00000000 	+ 2021; // 双向通话 ON/OFF 控制
    public final static int 	    WIFIAPP_CMD_TWOWAY_AUDIO_SAMPLERATE = 						0x00000000 	+ 2022; // 双向通话 sample rate 取得
    public final static int 		WIFIAPP_CMD_FLIP_MIRROR = 									0x00000000 	+ 2023;
	/**
	 * Evaluates to 2024, the same as WIFIAPP_CMD_MOVIE_BRC_ADJUST, so comparing a received code
	 * with either constant matches both. One switch cannot list both as case labels, because Java
	 * rejects duplicate case constants.
	 */
	public static final int			WIFIAPP_CMD_QUALITYSET						= 0x00000000 + 2024; // 影片质料参数
	public final static int 		WIFIAPP_CMD_MOVIE_BRC_ADJUST = 								0x00000000 	+ 2024; // BRC adjust

    /*===========================================================
                      WiFi 和 系统设定
    ----------------------------------------------------------*/
    public final static int 	    WIFIAPP_CMD_MODECHANGE =									    0x00000000 	+ 3001; //app 改变内部的模式

    /**
     * Settings codes run in order from 3001 to 3033, then continue from 3035.
     */
    public final static int 	    WIFIAPP_CMD_QUERY =											0x00000000  + 3002; //查询sys_global_t 中变数

    public final static int		    WIFIAPP_CMD_SET_SSID = 										0x00000000 	+ 3003; // 设定 SSID
    public final static int 	    WIFIAPP_CMD_SET_PASSPHRASE = 								0x00000000 	+ 3004; // 设定 Passphrase
    public final static int 	    WIFIAPP_CMD_SET_DATE = 										0x00000000 	+ 3005; // 设定 date
    public final static int 	    WIFIAPP_CMD_SET_TIME = 										0x00000000 	+ 3006; // 设定 time
    public final static int 		WIFIAPP_CMD_POWEROFF = 										0x00000000 	+ 3007; // Power Off
    public final static int 		WIFIAPP_CMD_LANGUAGE = 										0x00000000 	+ 3008; // 语言

    public final static int 	    WIFIAPP_CMD_TVFORMAT = 										0x00000000 	+ 3009; // TV 格式
    public final static int 	    WIFIAPP_CMD_FORMAT = 										0x00000000 	+ 3010; // 格式化

    public final static int 	    WIFIAPP_CMD_SYSRESET = 										0x00000000 	+ 3011; // 系统重设
    public final static int 	    WIFIAPP_CMD_VERSION = 										0x00000000 	+ 3012; // 版本

    public final static int 	    WIFIAPP_CMD_FWUPDATE = 										0x00000000 	+ 3013; // 固件更新
    public final static int 	    WIFIAPP_CMD_QUERY_CUR_STATUS = 								0x00000000 	+ 3014; // 查询当前setting
    public final static int 	    WIFIAPP_CMD_FILELIST = 										0x00000000 	+ 3015; // 档案清单
    public final static int 	    WIFIAPP_CMD_HEARTBEAT = 									0x00000000 	+ 3016; // 心跳

    public final static int 	    WIFIAPP_CMD_DISK_FREE_SPACE = 								0x00000000 	+ 3017; // 剩余空间
    public final static int 	    WIFIAPP_CMD_RECONNECT_WIFI = 								0x00000000 	+ 3018; // 重新连接wifi
    public final static int 	    WIFIAPP_CMD_GET_BATTERY = 									0x00000000 	+ 3019; // 电池状态
    public final static int 	    WIFIAPP_CMD_NOTIFY_STATUS = 								0x00000000 	+ 3020; // 通知状态

    public final static int 	    WIFIAPP_CMD_SAVE_MENUINFO = 								0x00000000 	+ 3021; //保存/修复 已选的资料
    public final static int 	    WIFIAPP_CMD_GET_HW_CAP = 									0x00000000 	+ 3022; //取得 硬体能力，所有状态与ui对应
    public final static int 	    WIFIAPP_CMD_REMOVE_USER = 									0x00000000 	+ 3023; //使用者断联

    /**
     * Fills 3024, which keeps the run from 3001 to 3033 unbroken.
     */
    public final static int         WIFIAPP_CMD_GET_CARD_STATUS =                                   0x00000000  + 3024;
    public final static int 	    WIFIAPP_CMD_GET_DOWNLOAD_URL = 								0x00000000 	+ 3025; //取得档案下载点
    public final static int 	    WIFIAPP_CMD_GET_UPDATEFW_PATH = 								0x00000000 	+ 3026; //取得档案更新资料夹
    public final static int 	    WIFIAPP_CMD_UPLOAD_FILE = 									0x00000000 	+ 3027; //上传档案

    public final static int 	    WIFIAPP_CMD_SET_PIP_STYLE = 									0x00000000 	+ 3028; //画中画模式pip style
    public final static int 	    WIFIAPP_CMD_GET_SSID_PASSPHRASE = 							0x00000000 	+ 3029; //取得ssid及passphrase
    public final static int 	    WIFIAPP_CMD_QUERY_MOVIE_SIZE = 								0x00000000 	+ 3030; //回馈影像大小

    public final static int 	    WIFIAPP_CMD_QUERY_MENUITEM = 								0x00000000 	+ 3031; //查询菜单选项
    public final static int 	    WIFIAPP_CMD_SEND_SSID_PASSPHRASE = 							0x00000000 	+ 3032; //回馈ssid及passphrase
    public final static int 	    WIFIAPP_CMD_SET_WIFI_CONNECT_MODE = 							0x00000000 	+ 3033; // 网段预设模式

    /**
     * No constant here takes 3034; codes resume at 3035 and run to 3039.
     */
    public final static int 	    WIFIAPP_CMD_APP_STARTUP =    0x00000000+ 3035; // APP is startup
    public final static int 	    WIFIAPP_CMD_APP_SESSION_CLOSE =            0x00000000+ 3036; // App session is closed
    public final static int 	    WIFIAPP_CMD_GET_MODE_STAUTS =						0x00000000 + 3037; // 查询菜单目前的状态
    public final static int 	    WIFIAPP_CMD_PARKING_MONITOR =						0x00000000 + 3038; // 停车监控
    public final static int 	    WIFIAPP_CMD_WIFIAP_SEARCH =						0x00000000 + 3039; // 搜索WiFi热点

    /*===========================================================
                     文件 & 影像档操作
    ----------------------------------------------------------*/
    public final static int 	    WIFIAPP_CMD_THUMB = 											0x00000000 	+ 4001; // 小图
    /**
     * File and image codes run from 4001 through 4005 with no gap.
     */
    public final static int 	    WIFIAPP_CMD_SCREEN = 											0x00000000 	+ 4002; // 萤幕

    public final static int 	    WIFIAPP_CMD_DELETE_ONE = 										0x00000000 	+ 4003; // 删除单一档案
    public final static int 	    WIFIAPP_CMD_DELETE_ALL = 									0x00000000 	+ 4004; // 删除所有档案

    public final static int 	    WIFIAPP_CMD_MOVIE_FILE_INFO = 								0x00000000 	+  4005; //取得档案资讯

    /**
     * This is the only code in the 5xxx group.
     */
    public final static int 	    WIFIAPP_CMD_UPLOAD = 										0x00000000 	+ 5001; //影像档案上传


    /*===========================================================
                Wifiapp Command Return value (Negative)
    ----------------------------------------------------------*/
    public final static int 		WIFIAPP_RET_FILE_ERROR =			-5;		//待下载档案有问题
    /**
     * Return values are negative (-5, -11 and -12), while every command code above is positive, so
     * a return value never equals a command code of this class.
     */
    public final static int 		WIFIAPP_RET_STORAGE_FULL =			-11;	//下载档案时，记忆卡已满
    public final static int 		WIFIAPP_RET_FOLDER_FULL =			-12;	//下载档案时，资料夹已满

}
