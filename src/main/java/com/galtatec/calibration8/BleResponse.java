package com.galtatec.calibration8;

public class BleResponse
{
    int status; //Device status response: 1 = success, 2 = fail
    int type; //Response code of the message

    public BleResponse (int status, int type)
    {
        this.status = status;
        this.type = type;
    }

    public int getStatus()
    {
        return status;
    }

    public int getType()
    {
        return type;
    }
}
