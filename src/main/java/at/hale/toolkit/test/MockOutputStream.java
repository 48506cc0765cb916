package at.hale.toolkit.test;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedList;

/**
 * Puts each write, one command or one chunk of print data, on the queue that MockInputStream
 * answers.
 */
class MockOutputStream extends OutputStream {

	private static final Charset BYTES = Charset.forName("ISO-8859-1");

	private final LinkedList<String> mCommandQueue;

	MockOutputStream(LinkedList<String> commandQueue) {
		mCommandQueue = commandQueue;
	}

	@Override
	public void write(int oneByte) {
		mCommandQueue.add(String.valueOf((char) (oneByte & 0xff)));
	}

	@Override
	public void write(byte[] buffer, int offset, int count) {
		mCommandQueue.add(new String(buffer, offset, count, BYTES));
	}
}
