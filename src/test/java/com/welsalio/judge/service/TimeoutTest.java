/*
 * Checks that a task its judge never answers moves to another idle judge only after the service's
 * timeout. It also checks that the first judge's late duplicate answer isn't passed to the
 * callback again.
 */
package com.welsalio.judge.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class TimeoutTest {
	static BlockingQueue<String> results=new LinkedBlockingQueue<String>();
	static JudgeService service=FakeJudge.startService(results);

	@Test
	void unansweredTaskMovesToAnotherJudgeAfterTheTimeout() throws Exception {
		FakeJudge a=new FakeJudge(),b=new FakeJudge();
		service.judgeCode(FakeJudge.info("1"));
		JudgeInfo lost=a.receive(1000);
		assertEquals("1",lost.tag);
		// Silence for 1.5 s, then the resend within the next 4 s, shows the service waits for the
		// timeout before reassigning.
		assertNull(b.receive(1500));
		JudgeInfo resent=b.receive(4000);
		assertEquals("1",resent.tag);
		b.answer(resent);
		/* 迟到的重复结果不再交给回调 */
		a.answer(lost);
		assertEquals("result-1",results.poll(2000,MILLISECONDS));
		assertNull(results.poll(1000,MILLISECONDS));
	}
}
