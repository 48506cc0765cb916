package at.hale.toolkit;

import android.annotation.SuppressLint;
import android.util.SparseIntArray;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * A job of text, commands and graphics for the printer. The public constants
 * are the command sequences that can be appended to a job.
 */
@SuppressLint("RtlHardcoded")
public class PrintJob {

	/**
	 * CR also ends each appendLine line and pads the end of the job; filter turns LF into CR.
	 */
	static final int CR = 0x0d;
	private static final int LF = 0x0a;

	private static final int SPACE = 32;

	/**
	 * HALE starts header, footer and graphics sequences; ESCAPE starts line feed, italic, double
	 * height and draft sequences. filter keeps either one only before an allowed second byte.
	 */
	static final int HALE = 4;
	static final int ESCAPE = 27;

	/**
	 * Characters per line; doubleWidth halves it to 14.
	 */
	public static final int TPD01_LINE_WIDTH = 28;

	/**
	 * All bytes are below 0x80, so each decodes to the char of the same value under an
	 * ASCII-compatible default charset; Print compares codePointAt(1) with queue values and relies
	 * on that.
	 */
	public static final String HEADER = new String(new byte[] { HALE, '0' });
	public static final String FOOTER = new String(new byte[] { HALE, '1' });
	static final String GRAPHICS_LINE = new String(new byte[] { HALE, 0x18 });
	public static final String LINE_FEED_OFF = new String(new byte[] { ESCAPE,
			'0' });
	public static final String LINE_FEED_ON = new String(new byte[] { ESCAPE,
			'1' });
	public static final String ITALIC = new String(new byte[] { ESCAPE, 'v' });
	/**
	 * A single byte with no ESCAPE; besides CR, 0x0e is the only control character filter lets
	 * through.
	 */
	public static final String DOUBLE_WIDTH;
	private static final int DOUBLE_WIDTH_INT = 0x0e;
	static {
		byte[] b = new byte[1];
		b[0] = DOUBLE_WIDTH_INT;
		DOUBLE_WIDTH = new String(b);
	}
	public static final String DOUBLE_HEIGHT = new String(new byte[] {ESCAPE, 'w' });
	/**
	 * filter keeps ESC 'q' only when the third byte is 0 or 8.
	 */
	public static final String DRAFT_ON = new String(new byte[] { ESCAPE, 'q',
			8 });
	public static final String DRAFT_OFF = new String(new byte[] { ESCAPE, 'q', 0 });

	public enum Align {
		LEFT, CENTER, RIGHT
	}

	// maps unicode code points to printer character codes
	private final static SparseIntArray sConversionTable = new SparseIntArray() {

		{
			// Keys are UTF-16 char values; values lie in 127..255. SparseIntArray.get returns 0
			// for a missing key, so no entry may map to 0. An entry overrides the ASCII
			// pass-through in convert: 64 is sent as 229.
			put(731, 127);
			put(8364, 128);
			put(252, 129);
			put(233, 130);
			put(226, 131);
			put(228, 132);
			put(224, 133);
			put(229, 134);
			put(231, 135);
			put(234, 136);
			put(235, 137);
			put(232, 138);
			put(239, 139);
			put(238, 140);
			put(236, 141);
			put(196, 142);
			put(197, 143);

			put(201, 144);
			put(198, 145);
			put(596, 146);
			put(244, 147);
			put(246, 148);
			put(242, 149);
			put(251, 150);
			put(249, 151);
			put(255, 152);
			put(214, 153);
			put(220, 154);
			put(162, 155);
			put(163, 156);
			put(165, 157);
			put(194, 158);
			put(402, 159);

			put(225, 160);
			put(237, 161);
			put(243, 162);
			put(250, 163);
			put(241, 164);
			put(209, 165);
			put(337, 166);
			put(369, 167);
			put(211, 168);
			put(218, 169);
			put(336, 170);
			put(189, 171);
			put(188, 172);
			put(368, 173);
			put(171, 174);
			put(187, 175);

			put(205, 176);
			put(193, 177);
			put(9619, 178);
			put(9474, 179);
			put(9508, 180);
			put(256, 181);
			put(266, 182);
			put(274, 183);
			put(298, 184);
			put(310, 185);
			put(7776, 186);
			put(290, 187);
			put(325, 188);
			put(191, 189);
			put(161, 190);
			put(9488, 191);

			put(9492, 192);
			put(9524, 193);
			put(9516, 194);
			put(9500, 195);
			put(9472, 196);
			put(9532, 197);
			put(192, 198);
			put(199, 199);
			put(9562, 200);
			put(9556, 201);
			put(9577, 202);
			put(9574, 203);
			put(9568, 204);
			put(9552, 205);
			put(9580, 206);
			put(184, 207);

			put(240, 208);
			put(208, 209);
			put(202, 210);
			put(203, 211);
			put(200, 212);
			put(305, 213);
			put(248, 214);
			put(206, 215);
			put(207, 216);
			put(9496, 217);
			put(9484, 218);
			put(9608, 219);
			put(9604, 220);
			put(166, 221);
			put(204, 222);
			put(9600, 223);

			put(230, 224);
			put(223, 225);
			put(212, 226);
			put(210, 227);
			put(931, 228);
			put(64, 229);
			put(181, 230);
			put(254, 231);
			put(222, 232);
			put(216, 233);
			put(219, 234);
			put(217, 235);
			put(253, 236);
			put(221, 237);
			put(175, 238);
			put(180, 239);

			put(10794, 240);
			put(177, 241);
			put(8805, 242);
			put(8804, 243);
			put(190, 244);
			put(167, 245);
			put(247, 246);
			put(8776, 247);
			put(186, 248);
			put(168, 249);
			put(183, 250);
			put(185, 251);
			put(179, 252);
			put(178, 253);
			put(169, 254);
			put(711, 255);
		}
	};

	/**
	 * mQueue holds raw values plus one null per appended string. The n-th null stands for the n-th
	 * entry of mStringData, and getQueue and toString rely on that order.
	 */
	private final String mId;
	private final LinkedList<Integer> mQueue = new LinkedList<>();
	private final List<String> mStringData = new ArrayList<>();

	/**
	 * Number of CRs appended at the end of the job.
	 */
	private int mSpacingLines = 4;

	/**
	 * @param id
	 *            String to identify this job with later, may be
	 *            <code>null</code>.
	 */
	public PrintJob(String id) {
		this.mId = id;
	}

	/**
	 * Use this Constructor if you don't care about the returned <em>id</em>.
	 */
	public PrintJob() {
		this(null);
	}

	/**
	 * @return the id of this {@link PrintJob}.
	 */
	public String getId() {
		return mId;
	}

	/**
	 * Add a String to the queue. It is converted to printer encoding when the
	 * queue is built; characters that cannot be represented become spaces.
	 */
	public PrintJob append(String s) {
		mStringData.add(s);
		mQueue.add(null); // reference for the string
		return this;
	}

	/**
	 * Add a single character to the queue, converted like a String.
	 */
	public PrintJob append(char c) {
		mStringData.add(new String(new char[] { c }));
		mQueue.add(null); // reference for the string
		return this;
	}

	/**
	 * Add raw bytes/commands to the queue.
	 */
	public PrintJob append(byte[] data) {
		for (byte d : data) {
			mQueue.add(d & 0xff);
		}
		return this;
	}

	public PrintJob append(int[] data) {
		for (int d : data) {
			mQueue.add(d);
		}
		return this;
	}

	/**
	 * Add a graphic field to this {@link PrintJob}, which can be a pixel map or
	 * anything else.
	 * 
	 * @param data
	 * 
	 * @param offsetX
	 * @param offsetY
	 * @param transferMode
	 * 
	 * @return this {@link PrintJob}
	 */
	public PrintJob appendGfx(byte[] data, int offsetX, int offsetY, int transferMode) {
		// Layout: 0x04, 0x18, length, offsetX, offsetY, mode, data, so 48 data bytes make 54
		// values. Print reads the length as queue.get(1) + 5 and filter as value + 3, so the order
		// must stay.
		mQueue.add(GRAPHICS_LINE.codePointAt(0)); // 0x04
		mQueue.add(GRAPHICS_LINE.codePointAt(1)); // 0x18
		mQueue.add(data.length); // Datenlänge
		mQueue.add(offsetX); // Offset X
		mQueue.add(offsetY); // Offset Y
		mQueue.add(transferMode); // Transfer Mode
		for (byte b : data) {
			// Data bytes are stored sign-extended; filter copies the whole sequence unchanged, and
			// the printer write keeps the low 8 bits.
			mQueue.add((int) b);
		}
		return this;
	}

	/**
	 * Appends a line of text ending with a CR (0x0d). Text longer than the
	 * line width is split into several lines.
	 * 
	 * @param s
	 *            the string to append to the queue
	 * @param textAlign
	 *            value determining whether the text is aligned center, left-
	 *            or right aligned.
	 * @param italic
	 *            value determining whether the text is printed italic
	 * @param doubleWidth
	 *            value determining if text is printed at double width
	 * @param doubleHeight
	 *            value determining if text is printed at double height
	 * @param dratFont
	 *            value determining if text is printed in draft font; ignored
	 *            for double width or height
	 * @return this {@link PrintJob}
	 */
	public PrintJob appendLine(String s, Align textAlign, boolean italic, boolean doubleWidth, boolean doubleHeight,
			boolean dratFont) {
		// null is printed as an empty line.
		String data = s == null ? "" : s;

		// draft should be off for double width/height
		if (doubleWidth || doubleHeight) {
			dratFont = false;
		}

		int lineWidth = TPD01_LINE_WIDTH;
		if (doubleWidth) {
			lineWidth /= 2;
		}

		// if the string is longer than the line is wide, split it into more
		// appendLine calls
		if (data.length() > lineWidth) {
			// Lengths count UTF-16 units. 30 chars at width 28 give lines of 28 and 2, and each
			// piece gets its own style bytes and CR.
			int next = 0;
			while (next < data.length()) {
				// prevent OOB exception from substring
				int involvedCharsLength = data.length();
				int end = next + lineWidth;
				int toValue = Math.min(involvedCharsLength, end);
				String substring = data.substring(next, toValue);
				appendLine(substring, textAlign, italic, doubleWidth, doubleHeight, dratFont);
				next = end;
			}
			return this;
		}
		// Style bytes come before the padding spaces.
		StringBuilder sequence = new StringBuilder();

		if (italic) {
			sequence.append(ITALIC);
		}

		if (doubleWidth) {
			sequence.append(DOUBLE_WIDTH);
		}

		if (doubleHeight) {
			sequence.append(DOUBLE_HEIGHT);
		}

		if (dratFont) {
			sequence.append(DRAFT_ON);
		}

		final Align align = (data.length() == lineWidth) ? Align.LEFT : textAlign;

		// insert spaces on the left border to center/right align the line
		switch (align) {
		case CENTER:
			// 5 chars give round((28 - 5) / 2f) = 12 spaces, then the case falls through to LEFT
			// to add the text.
			int celLeft = Math.max(0, Math.round((lineWidth - data.length()) / 2f));
			char[] toCenter = new char[celLeft];
			Arrays.fill(toCenter, ' ');
			sequence.append(new String(toCenter));
			// no break

		case LEFT:
			sequence.append(data);
			break;

		case RIGHT:
			// 5 chars give 28 - 5 = 23 spaces.
			int celRight = Math.max(0, lineWidth - data.length());
			char[] toRight = new char[celRight];
			Arrays.fill(toRight, ' ');
			sequence.append(new String(toRight));
			sequence.append(data);
			break;
		}

		// Carrige Return
		char cr = (char) 0x0d;
		sequence.append(cr);

		// Added as one string, so the style bytes, all below '~', pass convert unchanged and then
		// survive filter.
		append(sequence.toString());

		return this;
	}

	/**
	 * Number of CRs appended at the end of the job.
	 */
	public PrintJob setSpacingLines(int spacingLines) {
		this.mSpacingLines = spacingLines;
		return this;
	}

	/**
	 * @param charset
	 *            the {@link Charset} to encode strings with according to the
	 *            {@link PrinterFirmwareInfo}, or <code>null</code> to use the
	 *            {@link #sConversionTable}.
	 * 
	 * @return The filtered bytes of the queued data followed by the spacing
	 *         lines.
	 */
	LinkedList<Integer> getQueue(Charset charset) {

		// Built fresh on each call; mQueue and mStringData are left unchanged.
		LinkedList<Integer> filteredQueue = new LinkedList<>();

		int stringIndex = 0;
		for (Integer data : mQueue) {
			if (data == null) {
				String mappagble = mStringData.get(stringIndex++);
				if (charset == null) {
					for (int i = 0; i < mappagble.length(); i++) {
						char c = mappagble.charAt(i);
						// convert works on single chars, so a surrogate pair becomes two spaces.
						int converted = convert(c);
						filteredQueue.add(converted);
					}
				} else {
					byte[] bytes = mappagble.getBytes(charset);
					for (int i = 0; i < bytes.length; i++) {
						filteredQueue.add(bytes[i] & 0xff);
					}
				}
			} else {
				filteredQueue.add(data);
			}
		}

		// Zero or negative spacing adds no CRs.
		for (int i = 0; i < mSpacingLines; i++) {
			filteredQueue.add(CR);
		}

		// Filtering after the spacing CRs means a HALE or ESCAPE at the end of the data meets a CR
		// and becomes spaces; with no spacing lines, such a marker is dropped.
		filteredQueue = filter(filteredQueue);

		return filteredQueue;
	}

	/**
	 * Replaces bytes the printer would misinterpret with spaces.
	 * <ul>
	 * <li>{@linkplain #HALE 0x04} is only kept for header, footer and graphics
	 * sequences; graphics data is passed on unchanged.</li>
	 * <li>{@linkplain #ESCAPE 0x1b} is only kept for the line feed, italic,
	 * double height and draft sequences.</li>
	 * <li>LF becomes CR; other control characters except CR and double width
	 * become spaces.</li>
	 * </ul>
	 * 
	 * @param queue
	 * @return a filtered queue
	 */
	private static LinkedList<Integer> filter(final LinkedList<Integer> queue) {
		// Replacements keep the count: a rejected two-byte sequence becomes two spaces and a
		// rejected draft sequence becomes three.
		LinkedList<Integer> filtered = new LinkedList<>();
		boolean readGraphicSequence = false;
		boolean afterHale = false;
		Integer endLine = null;
		boolean escape = false;
		boolean draftSequence = false;

		for (Integer integer : queue) {
			// switch for all values
			int value = integer;

			// read through the graphic sequence and just repeat it
			if (readGraphicSequence) {
				// endLine counts offsetX, offsetY, mode and data after the length. With 2 data
				// bytes it starts at 5 and reaches 1 on the first data byte, and the second data
				// byte ends the sequence; every value is copied unchanged.
				if (endLine == null) {
					// data length plus offsets and transfer mode
					endLine = value + 3;
				} else if (endLine <= 1) {
					readGraphicSequence = false;
					endLine = null;
				} else {
					// subtract
					endLine--;
				}
			} else if (afterHale) {
				switch (value) {
				// The HALE is emitted here and the second byte by the add at the end of the loop.
				case 24:
					// graphics line
					filtered.add(HALE);
					readGraphicSequence = true;
					break;

				case 48:
				case 49:
					// header or footer
					filtered.add(HALE);
					break;

				default:
					// exchange magic bytes with white spaces
					filtered.add(SPACE);
					value = SPACE;
					break;
				}
				afterHale = false;
			} else if (escape) {
				if (!draftSequence) {
					switch (value) {
					case 48:
					case 49:
						// line feed off/on
						filtered.add(ESCAPE);
						escape = false;
						break;

					case 113:
						// draft sequence, decided by the next value
						draftSequence = true;
						continue;

					case 118:
					case 119:
						// italic or double height
						filtered.add(ESCAPE);
						escape = false;
						break;

					default:
						// exchange magic bytes with white spaces
						filtered.add(SPACE);
						escape = false;
						value = SPACE;
						break;
					}
				} else if (value == 0 || value == 8) {
					// ESC and 'q' were held back and are emitted now, followed by the 0 or 8.
					filtered.add(ESCAPE);
					filtered.add(113);
					escape = false;
					draftSequence = false;
				} else {
					// exchange magic bytes with white spaces
					filtered.add(SPACE);
					filtered.add(SPACE);
					escape = false;
					draftSequence = false;
					value = SPACE;
				}
			} else if (value < SPACE) {
				switch (value) {
				case HALE:
					afterHale = true;
					continue;

				case LF:
					// exchange LF by CR
					value = CR;
					break;

				case ESCAPE:
					escape = true;
					continue;

				case CR:
				case DOUBLE_WIDTH_INT:
					break;

				default:
					// other control characters become white spaces
					value = SPACE;
					break;
				}
			}

			filtered.add(value);
		}

		return filtered;
	}

	/**
	 * @param c
	 *            the {@link Character} to find a converted value for
	 * @return the corresponding {@link Integer} from the
	 *         {@link #sConversionTable}
	 */
	private static int convert(final char c) {
		// Missing keys read as 0. Unmapped chars up to '~' pass as ASCII, control chars included,
		// for filter to handle; char 127 and other unmapped chars become spaces.
		int sCP_858 = sConversionTable.get((int) c);
		if (sCP_858 == 0 && c <= '~') {
			// ascii
			return (int) c;
		} else if (sCP_858 == 0) {
			// something unprintable...
			return SPACE;
		}
		return sCP_858;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int stringIndex = 0;
		// Shows the data unconverted and unfiltered; each null takes the next string.
		for (Integer integer : mQueue) {
			if (integer == null) {
				sb.append(mStringData.get(stringIndex++));
			} else {
				sb.append(new String(new int[] { integer < 0 ? integer & 0xff : integer }, 0, 1));
			}
		}

		for (int i = 0; i < mSpacingLines; i++) {
			sb.append((char) CR);
		}
		// Sequences are shown as readable tokens and CR as a newline.
		return sb.toString().replace(PrintJob.HEADER, "\\h").replace(PrintJob.FOOTER, "\\f")
				.replace(PrintJob.ITALIC, "\\i").replace(PrintJob.DOUBLE_WIDTH, "\\dw")
				.replace(PrintJob.DOUBLE_HEIGHT, "\\dh").replace(PrintJob.DRAFT_ON, "\\d1")
				.replace(PrintJob.DRAFT_OFF, "\\d0").replace("\r", "\n");
	}

}
