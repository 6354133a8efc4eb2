/*
 * Packs primitives, dates, null-terminated UTF-8 strings and byte arrays into a ByteBuffer in a
 * fixed byte order, growing it so a request can be built without sizing it first. Each pack method
 * calls isBufferBigEnough before writing, and that call may replace bb with a larger copy, so
 * package code must read bb after packing rather than keep an older reference. Methods return 0 or
 * a negative code, and null boxed arguments write nothing.
 */
package com.dorvovia.pubsub.impl;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * Expandable ByteBuffer container. The internal ByteBuffer is visible within the package.
 */
class SpExpandableBuffer {
  private static final int DEFAULT_INITIAL_SIZE = 1024;
  private static final int DEFAULT_EXPANSION_AMOUNT = 1024;
  private static final String DEFAULT_CHAR_ENCODING = "UTF-8";
  ByteBuffer bb;
  private ByteOrder byteOrder;
  private int serverDateSize;
  private int initialSize;
  private int expansionAmount;

  /**
   * Zero sizes select the 1024-byte defaults for both the initial size and each expansion.
   */
  SpExpandableBuffer(ByteOrder order, int dateSize) {
    this(order, dateSize, 0, 0);
  }

  SpExpandableBuffer(ByteOrder order, int dateSize, int initSize, int expandSize) {
    byteOrder = order;
    serverDateSize = dateSize;
    // Create the ByteBuffer
    if (initSize <= 0) {
      initialSize = DEFAULT_INITIAL_SIZE;
    } else {
      initialSize = initSize;
    }
    if (expandSize <= 0) {
      expansionAmount = DEFAULT_EXPANSION_AMOUNT;
    } else {
      expansionAmount = expandSize;
    }
    bb = ByteBuffer.allocate(initialSize);
    bb.order(byteOrder);
  }

  /**
   * Moving forward grows the buffer first so the position stays within capacity. Moving back keeps
   * the existing bytes, and later packs overwrite them from pos. A negative pos returns -426.
   */
  int setPosition(int pos) {
    int rc = 0;
    if (pos < 0) {
      return -426;
    }
    int diff = pos - bb.position();
    if (diff > 0) {
      isBufferBigEnough(diff);
    }
    bb.position(pos);
    return rc;
  }

  int packByte(byte b) {
    int rc = 0;
    if (isBufferBigEnough(1) == true) {
      bb.put(b);
    }
    return rc;
  }

  int packByte(Byte b) {
    int rc = 0;
    if (b == null) {
      return rc;
    } else {
      return packByte(b.byteValue());
    }
  }

  int packBytes(byte[] ba) {
    int rc = 0;
    if (ba == null) {
      return rc;
    }
    if (ba.length > 0) {
      if (isBufferBigEnough(ba.length) == true) {
        bb.put(ba);
      }
    }
    return rc;
  }

  int packBytes(ByteBuffer bytebuf) {
    int rc = 0;
    if (bytebuf == null) {
      return rc;
    }
    // ByteBuffer.put refuses its own buffer as a source, so this case returns -427 instead.
    if (bytebuf == this.bb) { // '==' on purpose
      return -427;
    }
    // Bytes 0 up to the source's position are copied. Afterwards the source's limit equals that
    // size and its position is back at the end.
    int size = bytebuf.position();
    if (size > 0) {
      if (isBufferBigEnough(size) == true) {
        bytebuf.rewind();
        bytebuf.limit(size);
        bb.put(bytebuf);
      }
    }
    return rc;
  }

  int packShort(short s) {
    int rc = 0;
    if (isBufferBigEnough(2) == true) {
      bb.putShort(s);
    }
    return rc;
  }

  int packShort(Short s) {
    int rc = 0;
    if (s == null) {
      return rc;
    }
    return packShort(s.shortValue());
  }

  int packInt(int i) {
    int rc = 0;
    if (isBufferBigEnough(4) == true) {
      bb.putInt(i);
    }
    return rc;
  }

  int packInt(Integer i) {
    int rc = 0;
    if (i == null) {
      return rc;
    }
    return packInt(i.intValue());
  }

  int packLong(long l) {
    int rc = 0;
    if (isBufferBigEnough(8) == true) {
      bb.putLong(l);
    }
    return rc;
  }

  int packLong(Long l) {
    int rc = 0;
    if (l == null) {
      return rc;
    }
    return packLong(l.longValue());
  }

  int packDouble(double d) {
    int rc = 0;
    if (isBufferBigEnough(8) == true) {
      bb.putDouble(d);
    }
    return rc;
  }

  int packDouble(Double d) {
    int rc = 0;
    if (d == null) {
      return rc;
    }
    return packDouble(d.doubleValue());
  }

  int packDate(Date d) {
    int rc = 0;
    if (d == null) {
      return rc;
    }
    long millis = d.getTime();
    // Dropping the milliseconds truncates toward zero, e.g. 1500 ms gives 1. With a 4-byte date
    // size, only the low 32 bits of the seconds are kept.
    long secs = millis / 1000;
    // The server's date size decides whether seconds go out as an int or a long.
    if (serverDateSize == 4) {
      return packInt((int) secs);
    } else {
      return packLong(secs);
    }
  }

  int packString(String s) {
    int rc = 0;
    if (s == null) {
      return rc;
    }
    try {
      byte[] bytes = s.getBytes(DEFAULT_CHAR_ENCODING);
      // Room is needed for the encoded bytes plus the terminator, e.g. "ab" needs 3.
      if (isBufferBigEnough(bytes.length + 1) == true) {
        bb.put(bytes).put((byte) 0); // null-terminated
      }
    } catch (UnsupportedEncodingException uee) {
      rc = -428;
    }
    return rc;
  }

  /**
   * Returns true in every case. When the next record would pass capacity, the buffer grows by at
   * least expansionAmount: e.g. position 1000, capacity 1024 and record 100 give capacity 2048,
   * with the old bytes copied and the position kept at 1000.
   */
  private boolean isBufferBigEnough(int sizeofrecord) {
    if (bb.position() + sizeofrecord > bb.capacity()) {
      int currentpos = bb.position();
      int currentsize = bb.capacity();
      boolean initialize = false;

      if (sizeofrecord < expansionAmount) {
        sizeofrecord = expansionAmount;
      }

      // If nothing has been written yet, allocate a fresh buffer without copying the old one.
      if (currentpos == 0) {
        currentsize = sizeofrecord;
        initialize = true;
      } else {
        currentsize += sizeofrecord;
      }
      ByteBuffer newbb = ByteBuffer.allocate(currentsize);
      newbb.order(byteOrder);

      if (!initialize) {
        // rewind sets the position to 0 so put copies from the start up to bb's limit, and then
        // the write position is restored.
        bb.rewind();
        newbb.put(bb);
        newbb.position(currentpos);
      }
      bb = newbb;
    }
    return true;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("[positon=").append(bb.position()).append(", capacity=").append(bb.capacity()).append(", limit=").append(bb.limit()).append(", remaining=").append(bb.remaining()).append("]");
    return sb.toString();
  }
}
