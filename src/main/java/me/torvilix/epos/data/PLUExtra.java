/*
 * Maps a row that links a PLU id and a shop id to two free string values, keyed by id.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;

//自定义货品信息表
public class PLUExtra {
    @DatabaseField(id=true)
    public long id;

    @DatabaseField
    public Long pluID;

    @DatabaseField
    public Long shopID;

    @DatabaseField
    public String value1;

    @DatabaseField
    public String value2;
}
