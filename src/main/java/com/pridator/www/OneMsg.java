/*
 * Holds one tab-separated message record for OneMsgAdapter to parse.
 */
package com.pridator.www;

class OneMsg
{
    private String MsgDetail;

    public OneMsg(String MsgDetail)
    {
        this.MsgDetail = MsgDetail;
    }

    public String getMsgDetail()
    {
        return MsgDetail;
    }
}
