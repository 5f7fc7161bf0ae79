/*
 * Checks that tasks submitted before any judge connects wait in order. The first judge to connect
 * gets task 1 and nothing more while busy. It gets task 2 only after its result for task 1 reaches
 * the callback.
 */
package com.welsalio.judge.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class WaitingTaskTest {
	static BlockingQueue<String> results=new LinkedBlockingQueue<String>();
	static JudgeService service=FakeJudge.startService(results);

	@Test
	void tasksWaitForAnIdleJudge() throws Exception {
		service.judgeCode(FakeJudge.info("1"));
		service.judgeCode(FakeJudge.info("2"));
		FakeJudge a=new FakeJudge();
		JudgeInfo first=a.receive(1000);
		assertEquals("1",first.tag);
		assertNull(a.receive(500));
		a.answer(first);
		assertEquals("result-1",results.poll(2000,MILLISECONDS));
		assertEquals("2",a.receive(1000).tag);
	}
}
