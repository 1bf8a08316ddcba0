package com.zenranex.map;

/**
 * SDK 参数键名
 *
 */
public class GameMap {
    //商品ID
    public static String PRODUCT_ID = "Product_Id";
    //商品名称
    public static String PRODUCT_NAME = "Product_Name";
    //商品描述
    public static String PRODUCT_DESC = "Product_Description";
    //商品价格
    public static String PRODUCT_PRICE = "Product_Price";
    //商品购买数量
    public static String PRODUCT_COUNT = "Product_Count";
    //虚拟币兑换比例
    public static String PRODUCT_RATE = "Product_Rate";
    //商品货币
    public static String PRODUCT_CURRENCY = "Product_Currency";

    //游戏角色ID
    public static String ROLE_ID = "Role_Id";
    //角色创建时间
    public static String ROLE_TIME = "Role_Time";
    //角色升级时间
    public static String ROLE_UP_TIME = "Role_Up_Time";
    //游戏角色名
    public static String ROLE_NAME = "Role_Name";
    //游戏角色等级
    public static String ROLE_GRADE = "Role_Grade";
    //游戏角色等级
    public static String ROLE_LEVEL = "Role_Level";
    //角色当前所拥有的虚拟币
    public static String ROLE_BALANCE = "Role_Balance";
    //角色所在服ID
    public static String SERVER_ID = "Server_Id";
    //角色所在服名字
    public static String SERVER_NAME = "Server_Name";
    //自定义参数
    public static String EXT = "EXT";
}
