/*
 * Wraps a batch of Client records together with a count and three descriptive strings. The count
 * is stored as given and is not worked out from the list size.
 */
package me.torvilix.epos.connect.fiskaly.data.client;

import java.util.ArrayList;
import java.util.List;

public class ClientList {
    private int count;
    private String _type;
    private String _env;
    private String _version;
    /**
     * This list starts as an empty ArrayList. getData hands out this same list, so adding to the
     * result changes the holder, and setData replaces the list outright, including with null.
     */
    public List<Client> data = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public String get_type() {
        return _type;
    }

    public String get_env() {
        return _env;
    }

    public String get_version() {
        return _version;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    public void set_env(String _env) {
        this._env = _env;
    }

    public List<Client> getData() {
        return data;
    }

    public void setData(List<Client> data) {
        this.data = data;
    }

    public void set_version(String _version) {
        this._version = _version;
    }
}
