package com.welsalio.judge.service;

/**
 * Prints each JSON result to standard output for JudgeService.main.
 */
public class TestCallback implements JudgeResultCallback{
	public void doWork(String json) {
		System.out.println(json);
	}
}
