package com.miteren.bsmobileprint.constant;

/**
 * @ClassName CommConstant
 * @description 该类存放各模块所用到的通用常量。
 */
public class CommConstant {

    // copy\duplex\printer\domain\paperSize\color\timeout\orientation\range\collate
    /**
     * @field PRINTER_BRAND_OTHER
     * @desc 品牌枚举量
     **/
    public static String PRINTER_BRAND_OTHER = "00";

    /**
     * @field PRINTER_BRAND_TOSHIBA
     * @desc 品牌枚举量 东芝
     **/
    public static String PRINTER_BRAND_TOSHIBA = "01";

    /**
     * @field PRINTER_BRAND_CANON
     * @desc 品牌枚举量 佳能
     **/
    public static String PRINTER_BRAND_CANON = "02";

    /**
     * @field PRINTER_BRAND_XEROX
     * @desc 品牌枚举量 施乐
     **/
    public static String PRINTER_BRAND_XEROX = "03";

    /**
     * @field PRINTER_BRAND_KYOCERA_MITA
     * @desc 品牌枚举量 京瓷美达
     **/
    public static String PRINTER_BRAND_KYOCERA_MITA = "04";

    /**
     * @field PRINTER_BRAND_HP
     * @desc 品牌枚举量 惠普
     **/
    public static String PRINTER_BRAND_HP = "05";

    /**
     * @field PRINTER_BRAND_RICOH
     * @desc 品牌枚举量 理光
     **/
    public static String PRINTER_BRAND_RICOH = "06";

    /**
     * @field PRINTER_BRAND_TEST
     * @desc 品牌枚举量 测试
     **/
    public static String PRINTER_BRAND_TEST = "07";

    /**
     * @field PRINTER_BRAND_KONICA_MINLOTA
     * @desc 品牌枚举量 柯尼卡
     **/
    public static String PRINTER_BRAND_KONICA_MINLOTA = "08";

    /**
     * @field PRINTER_BRAND_SHARP
     * @desc 品牌枚举量 夏普
     **/
    public static String PRINTER_BRAND_SHARP = "09";

    /**
     * @field PRINTER_BRAND_SAMSUNG
     * @desc 品牌枚举量 三星
     **/
    public static String PRINTER_BRAND_SAMSUNG = "10";

    /**
     * @field PRINTER_BRAND_LEXMARK
     * @desc 品牌枚举量 利盟
     **/
    public static String PRINTER_BRAND_LEXMARK = "11";

    /**
     * @field PRINTER_BRAND_FUJIXEROX
     * @desc 品牌枚举量 富士施乐
     **/
    public static String PRINTER_BRAND_FUJIXEROX = "12";

    /**
     * @field PRINTER_BRAND_AURORA
     * @desc 品牌枚举量 极光
     **/
    public static String PRINTER_BRAND_AURORA = "13";

    /**
     * @field PRINTER_BRAND_RISO
     * @desc 品牌枚举量 理想
     **/
    public static String PRINTER_BRAND_RISO = "14";

    /**
     * @field PRINTER_BRAND_EPSON
     * @desc 品牌枚举量 爱普生
     **/
    public static String PRINTER_BRAND_EPSON = "16";

    /**
     * @field APP_ID
     * @desc 微信AppId
     **/
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * @field MCH_ID
     * @desc 微信支付商户号
     **/
    public static final String MCH_ID = "YOUR_WECHAT_MCH_ID";

    /**
     * @field API_KEY
     * @desc 微信订单API密钥
     **/
    public static final String API_KEY = "YOUR_WECHAT_API_KEY";

    /**
     * @field MFP_DIRECT_PRINT
     * @desc 直接打印开关，开启的时候不用预览，直接打印
     **/
    public static final String MFP_DIRECT_PRINT = "NO";

    /**
     * @field CACHE_HTML_SUFFIX
     * @desc 缓存的远程打印的HTML后缀名
     **/
    public static final String CACHE_HTML_SUFFIX = ".html";

    /**
     * @field CACHE_FOLDER
     * @desc 缓存目录的主目录名称
     **/
    public static final String CACHE_FOLDER = "miteren";

    /**
     * @field DEFAULT_PRINTER
     * @desc 默认打印机名称的key
     **/
    public static final String DEFAULT_PRINTER = "DEFAULT_PRINTER";

    /**
     * @field DEFAULT_PRINTERLIST
     * @desc 打印机列表的key
     **/
    public static final String DEFAULT_PRINTERLIST = "DEFAULT_PRINTERLIST";

    /**
     * @field DEFAULT_PRINTEDLIST
     * @desc 打印过的文件列表key
     **/
    public static final String DEFAULT_PRINTEDLIST = "DEFAULT_PRINTEDLIST";

    /**
     * @field DEFAULT_USERNAME
     * @desc 用户名key
     **/
    public static final String DEFAULT_USERNAME = "DEFAULT_USERNAME";

    /**
     * @field USER_AUTH
     * @desc 用户校验信息key
     **/
    public static final String USER_AUTH = "USER_AUTH";

    /**
     * @field DEFAULT_PASSWORD
     * @desc 密码的key
     **/
    public static final String DEFAULT_PASSWORD = "DEFAULT_PASSWORD";

    /**
     * @field DEFAULT_DOMAIN
     * @desc 当前用户域的key
     **/
    public static final String DEFAULT_DOMAIN = "DEFAULT_DOMAIN";

    /**
     * @field DEFAULT_DOMAINLIST
     * @desc 用户域列表的key
     **/
    public static final String DEFAULT_DOMAINLIST = "DEFAULT_DOMAINLIST";

    /**
     * @field DEFAULT_COPY
     * @desc 副本数的key
     **/
    public static final String DEFAULT_COPY = "DEFAULT_COPY";

    /**
     * @field DEFAULT_RANGE
     * @desc 页码范围的key
     **/
    public static final String DEFAULT_RANGE = "DEFAULT_RANGE";

    /**
     * @field DEFAULT_TIMEOUT
     * @desc 打印超时时间的key
     **/
    public static final String DEFAULT_TIMEOUT = "DEFAULT_TIMEOUT";

    /**
     * @field DEFAULT_HISTORYCODE
     * @desc 初始化参数字段的key
     **/
    public static final String DEFAULT_HISTORYCODE = "DEFAULT_HISTORYCODE";

    /**
     * @field DEFAULT_ORIENTATION
     * @desc 打印机参数之一，页面方向的key
     **/
    public static final String DEFAULT_ORIENTATION = "DEFAULT_ORIENTATION";

    /**
     * @field DEFAULT_PAPERSIZE
     * @desc 打印机参数之一，页面尺寸的key
     **/
    public static final String DEFAULT_PAPERSIZE = "DEFAULT_PAPERSIZE";

    /**
     * @field DEFAULT_COLOR
     * @desc 打印机参数之一，着色的key
     **/
    public static final String DEFAULT_COLOR = "DEFAULT_COLOR";

    /**
     * @field DEFAULT_DUPLEX
     * @desc 打印机参数之一，页面双面的key
     **/
    public static final String DEFAULT_DUPLEX = "DEFAULT_DUPLEX";

    /**
     * @field DEFAULT_COLLATE
     * @desc 打印机参数之一，页面顺序的key
     **/
    public static final String DEFAULT_COLLATE = "DEFAULT_COLLATE";

    /**
     * @field STORAGE_NAME
     * @desc 存储目录名
     **/
    public static final String STORAGE_NAME = "MiterenMobilePrint";

    /**
     * @field APK_NAME
     * @desc apk名
     **/
    public static final String APK_NAME = "androidclient.apk";

    /**
     * @field BROCADECAST_MESSAGE
     * @desc 广播消息接收字符串
     **/
    public final static String BROCADECAST_MESSAGE = "Miteren Mobile Printer";

    /**
     * @field SERVER_INFO_GROUP
     * @desc 服务器信息发布后对应的组名
     **/
    public static final String SERVER_INFO_GROUP = "_miteren._tcp.local.";

    /**
     * @field DEFAULT_TIME
     * @desc 时间设置的key
     **/
    public final static String DEFAULT_TIME = "DEFAULT_TIME";
    
    /**
     * @field DEFAULT_PORT
     * @desc 默认使用端口
     **/
    public final static int DEFAULT_PORT = 8000;


    /**
     * @field MAX_DATA_PACKET_LENGTH
     * @desc 读取网络数据缓冲池大小
     **/
    public final static int MAX_DATA_PACKET_LENGTH = 1024;

    /**
     * @field MAX_UDP_PACKAGE_LEN
     * @desc UDP包大小
     **/
    public static final int MAX_UDP_PACKAGE_LEN = 1024;


	/**
	 * @field BS_PRODUCT_VERSION
	 * @desc 软件的版本号
	 **/

    public static final String BS_PRODUCT_VERSION = "2.6.2";

}
