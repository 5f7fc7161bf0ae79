/*
 * Runs one shared service with two fake judges to check dispatch. A task whose rid is still
 * awaiting a result isn't sent again, each idle judge gets one task, and each result reaches the
 * callback once. It also checks that a second service can't start while this class's service holds
 * port 30000.
 */
package com.welsalio.judge.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import java.io.UncheckedIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class JudgeCodeTest {
	static BlockingQueue<String> results=new LinkedBlockingQueue<String>();
	static JudgeService service=FakeJudge.startService(results);

	@Test
	void eachIdleJudgeGetsOneTaskAndEachResultReachesTheCallbackOnce() throws Exception {
		FakeJudge a=new FakeJudge(),b=new FakeJudge();
		service.judgeCode(FakeJudge.info("1"));
		// Same rid as the previous call; the assertions below show neither judge receives it again
		// while rid 1 is pending.
		service.judgeCode(FakeJudge.info("1"));
		service.judgeCode(FakeJudge.info("2"));
		/* 都空闲时先给较早活动的a，忙的a不再分配 */
		JudgeInfo toA=a.receive(1000),toB=b.receive(1000);
		assertEquals("1",toA.tag);
		assertEquals("2",toB.tag);
		/* 等待结果中的rid不再发送 */
		assertNull(a.receive(500));
		assertNull(b.receive(500));
		a.answer(toA);
		assertEquals("result-1",results.poll(2000,MILLISECONDS));
		b.answer(toB);
		assertEquals("result-2",results.poll(2000,MILLISECONDS));
		// No further callback within 500 ms, so the repeated rid 1 produced only one result.
		assertNull(results.poll(500,MILLISECONDS));
	}

	@Test
	void startFailsWhenThePortIsTaken() {
		/* 30000端口已被本类的服务占用 */
		assertThrows(UncheckedIOException.class,()->new JudgeService(results::add).start());
	}
}
