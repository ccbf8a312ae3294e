/*
 * Callback interface that gets a command and a raw request body and returns a ResponseBody, or
 * throws.
 */
package cn.gardedex.api.ydto.core;

import cn.gardedex.api.ydto.dto.ResponseBody;

/**
 * 客户端服务请求消息处理接口
 *
 */
public interface ClientServiceRequestHandler {

    public ResponseBody onMessage(String cmd, String requestBody) throws Exception;

}
