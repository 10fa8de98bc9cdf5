package com.welbenex.ebp;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * A request whose body is read once and kept, so that getInputStream() can be called after the
 * parameters were read, and more than once.
 */
public class MultiReadHttpServletRequest extends HttpServletRequestWrapper {

	private final byte[] body;

	public MultiReadHttpServletRequest(HttpServletRequest request) throws IOException {
		super(request);
		// The wrapped stream is read to the end here, so the whole body is held in memory and
		// later reads come only from this copy.
		body = request.getInputStream().readAllBytes();
	}

	@Override
	public ServletInputStream getInputStream() {
		// Each call starts a new stream at the first byte.
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		return new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public boolean isFinished() {
				// True at once for an empty body.
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				// Only blocking reads are supported; registering a listener throws.
				throw new UnsupportedOperationException();
			}
		};
	}
}
