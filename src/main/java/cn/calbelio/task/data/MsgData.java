/*
 * Envelope for each line exchanged with the server: an integer action code plus a data string that
 * usually holds another object's JSON, so payloads travel as JSON nested inside JSON.
 */
package cn.calbelio.task.data;

import cn.calbelio.task.common.MsgAction;

import com.alibaba.fastjson.JSON;

public class MsgData {

    private Integer action;

    private String data;

    public static String ofJson(MsgAction action, String data) {
        final MsgData msgData = new MsgData();
        msgData.setAction(action.getAction());
        msgData.setData(data);
        return JSON.toJSONString(msgData);
    }

    public Integer getAction() {
        return action;
    }

    public void setAction(Integer action) {
        this.action = action;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

}
