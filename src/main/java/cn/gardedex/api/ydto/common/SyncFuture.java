/*
 * Hands one response from the thread that receives it to the thread that waits for it, through a
 * latch with a count of one. setResponse writes the volatile field before counting down, so a
 * woken get sees the value.
 */
package cn.gardedex.api.ydto.common;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 同步请求的等待对象: 发送线程在get上等待, 收到响应时由setResponse唤醒
 *
 * @param <T> 请求类型
 * @param <R> 响应类型
 */
public class SyncFuture<T, R> {

	private final CountDownLatch latch = new CountDownLatch(1);

	private volatile R response;

	public void setResponse(R response) {
		this.response = response;
		latch.countDown();
	}

	/**
	 * 超时未收到响应时返回null
	 */
	public R get(long timeout, TimeUnit unit) throws InterruptedException {
		if (latch.await(timeout, unit)) {
			return response;
		}
		// A timeout also gives null, so a caller cannot tell it apart from a null response set in
		// time.
		return null;
	}
}
