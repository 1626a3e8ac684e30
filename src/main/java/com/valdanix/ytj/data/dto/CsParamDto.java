/*
 * Holds the interface type, device address and baud rate as boxed Integers, read and written only
 * through plain getters and setters.
 */
package com.valdanix.ytj.data.dto;

public class CsParamDto {


    //接口类型
    private Integer interType;

    //设备地址
    private Integer addr;

    //波特率
    private Integer baudRate;

    /**
     * Returns null until the setter runs, since no field has a default value.
     */
    public Integer getInterType() {
        return interType;
    }

    public void setInterType(Integer interType) {
        this.interType = interType;
    }

    public Integer getAddr() {
        return addr;
    }

    public void setAddr(Integer addr) {
        this.addr = addr;
    }

    public Integer getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(Integer baudRate) {
        this.baudRate = baudRate;
    }
}
