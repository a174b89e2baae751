/*
 * Base type for API responses, which Gson fills with the exposed status fields. Subclasses
 * override decapsulate and getCacheEntry to hand back their parsed payload; this base returns null
 * from both.
 */
package com.welveren.accatracker.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.util.Arrays;
import java.util.List;

public class RestObject {
    @Expose
    private Integer http_code;
    @Expose
    private Integer code;
    @Expose
    private String sys_message;
    @Expose
    private String message;

    public Integer getHttp_code() {
        return http_code;
    }
    public void setHttp_code(Integer http_code) {
        this.http_code = http_code;
    }
    public Integer getCode() {
        return code;
    }
    public void setCode(Integer code) {
        this.code = code;
    }
    public String getSys_message() {
        return sys_message;
    }
    public void setSys_message(String sys_message) {
        this.sys_message = sys_message;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }

    public Object decapsulate()
    {
        return null;
    }

    public Object getCacheEntry()
    {
        return null;
    }

    /**
     * Parses a JSON array into an array of the given type and wraps it with Arrays.asList, so the
     * list is fixed-size and backed by that array.
     */
    static public <T> List<T> stringToArray(String jsonString,Class<T[]> clazz){
        Gson gson = new Gson();
        T[] arr = gson.fromJson(jsonString, clazz);
        return Arrays.asList(arr);
    }
}
