/*
 * Holds one '|'-separated transaction record for OneTranAdapter to split.
 */
package com.pridator.www;

class OneTran
{
    private String TranDetail;

    public OneTran(String TranDetail)
    {
        this.TranDetail = TranDetail;
    }

    public String getTranDetail()
    {
        return TranDetail;
    }
}
