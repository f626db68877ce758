package com.soldavan.cardsdk.impl;

import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.XLResponseHandlerInterface;

/**
 * 对外接口
 * 卡查找
 * 建立连接
 * 普通指令交互
 * 断开连接
 */
public interface ICardCommTech {

    /**
     * 建立连接
     *
     * @return 返回值
     * @throws com.soldavan.cardsdk.MyException
     */
    int connect() throws MyException;

    /**
     * Implementations shown always return false.
     */
    boolean isConnected();
    /**
     * 断开连接
     */
    void disconnect();

    /**
     * 通用数据交互方法
     */
    byte[] transceive(byte[] data);

    /**
     * 传输内容加密
     *
     * @param keyindex 密钥索引
     * @param data     传输内容
     * @return 加密后的数据
     * @throws com.soldavan.cardsdk.MyException
     */
    String enCryptData(byte keyindex, String data) throws MyException;

    /**
     * 传输内容解密
     *
     * @param keyindex 密钥索引
     * @param data     传输内容
     * @return 解密后的内容
     * @throws com.soldavan.cardsdk.MyException
     */
    String deCryptData(byte keyindex, String data) throws MyException;

    /**
     * 获取硬件设备ID
     */
    String getDevId();

    /**
     * 获取OBU卡号
     */
    String getObuId();

    /**
     * 获取签名
     */
    String getSign();

    /**
     * Identifies the channel technology; the implementations shown all return 22.
     */
    int getTechTagID();

    int open();

    void close();

    int seekCard();

    /**
     * The read is started asynchronously, and its result is delivered through responseHandler, not
     * the return value.
     */
    int seekCard(int maxCycle,XLResponseHandlerInterface responseHandler);

    int stopSeekCard();

    /**
     * The key and setRandom's value are used by implementations that authenticate with the device,
     * so set both before connect or seekCard.
     */
    int setDevVerKey(String devKey);

    int setRandom(String random);

    void setTimeOut(int timeout);

    String getMac();

    String putCardTips();

    String reputCardTips();

    /**
     * 设置指令通道
     * @param type "0" 卡片指令  其他 ESAM指令
     * @return 0
     */
    int setType(String type);

    /**
     * 查询弹柱状态，是否是插入卡片状态
     * @return -1 - 未知  0 - 弹出卡  1 - 插入卡
     */
    int queryPlungerStatus();

    int setDevType(boolean isSG);
}
