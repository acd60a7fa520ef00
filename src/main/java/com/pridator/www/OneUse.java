/*
 * Holds one tab-separated usage record for OneUseAdapter to parse.
 */
package com.pridator.www;

class OneUse
{
    private String UseDetail;

    public OneUse(String UseDetail)
    {
        this.UseDetail = UseDetail;
    }

    public String getUseDetail()
    {
        return UseDetail;
    }
}
