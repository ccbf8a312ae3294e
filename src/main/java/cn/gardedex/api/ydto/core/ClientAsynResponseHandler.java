/*
 * Callback interface that receives a message id, a business type and a response body.
 */
package cn.gardedex.api.ydto.core;

import cn.gardedex.api.ydto.dto.ResponseBody;

/**
 * 客户端异步消息处理接口
 *
 */
public interface ClientAsynResponseHandler {

    public void onMessage(String msgId, String bizType, final ResponseBody currentMessage);

}
