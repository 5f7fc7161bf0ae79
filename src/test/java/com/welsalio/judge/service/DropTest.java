/*
 * Checks that the shared service moves a task to another connected judge well before the timeout
 * in two cases: when the judge holding the task closes its socket, and when it replies with an
 * object that is not a JudgeResult.
 */
package com.welsalio.judge.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class DropTest {
	static BlockingQueue<String> results=new LinkedBlockingQueue<String>();
	static JudgeService service=FakeJudge.startService(results);

	/* 在超时（2000毫秒）之前就重新分配给另一台测评机 */
	@Test
	void droppedJudgeLosesItsTaskToAnother() throws Exception {
		FakeJudge a=new FakeJudge(),b=new FakeJudge();
		service.judgeCode(FakeJudge.info("1"));
		assertEquals("1",a.receive(1000).tag);
		a.socket.close();
		JudgeInfo resent=b.receive(1500);
		assertEquals("1",resent.tag);
		b.answer(resent);
		assertEquals("result-1",results.poll(2000,MILLISECONDS));

		/* 发送JudgeResult以外的对象同样断开 */
		FakeJudge c=new FakeJudge();
		service.judgeCode(FakeJudge.info("2"));
		assertEquals("2",b.receive(1000).tag);
		// A String is sent where a JudgeResult is expected.
		b.send("not a result");
		assertEquals("2",c.receive(1500).tag);
		// The service has closed b's connection, so reading hits end of stream before any length
		// bytes and throws instead of timing out.
		assertThrows(ZeroByteException.class,()->b.receive(1000));
	}
}
