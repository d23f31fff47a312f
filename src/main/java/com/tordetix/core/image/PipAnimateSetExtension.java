/*
 * Builds the extension object for a tag and lets that object read its own fields from the stream.
 * The tag is already consumed by the caller, so the stream must sit on the first field.
 */
package com.tordetix.core.image;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Named extra data of an animate set, read after its animates: UTF tag, then the fields of that
 * tag ("HEAD" = HeadExtension, "EDGE" = EdgeExtension).
 */
public abstract class PipAnimateSetExtension
{
	protected abstract void read(DataInputStream in) throws IOException;

	/** An unknown tag cannot be skipped, so it fails the whole set. */
	static PipAnimateSetExtension read(String tag, DataInputStream in) throws IOException
	{
		PipAnimateSetExtension ext;
		if ("HEAD".equals(tag))
			ext = new HeadExtension();
		else if ("EDGE".equals(tag))
			ext = new EdgeExtension();
		else
			throw new IOException("extension " + tag);
		// The subclass reads from the current stream position, so whatever follows the extension
		// is read after this returns.
		ext.read(in);
		return ext;
	}
}
