/*
 * Writes two frames into one byte array and reads them back. This checks that receive splits
 * back-to-back messages by their length prefix and throws ZeroByteException once the bytes run
 * out.
 */
package com.welsalio.judge.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class UtilsTest {
	@Test
	void messagesSentBackToBackAreReceivedWholeAndInOrder() throws Exception {
		ByteArrayOutputStream opt=new ByteArrayOutputStream();
		Utils.send(opt,"first".getBytes());
		Utils.send(opt,"second message".getBytes());
		InputStream ipt=new ByteArrayInputStream(opt.toByteArray());
		assertEquals("first",new String(Utils.receive(ipt)));
		assertEquals("second message",new String(Utils.receive(ipt)));
		assertThrows(ZeroByteException.class,()->Utils.receive(ipt));
	}
}
