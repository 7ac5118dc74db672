/*
 * Holds a HAETAE parameter set: name, k, l and signature size as given, with public and secret key
 * sizes derived from k, l, polyBytes and seedBytes. The constructor also runs buildIndexTable on
 * the rsp and osmbt layouts, which throws if any run reaches past offset 1023. A bad layout
 * therefore fails class initialization through the static constants.
 */
package crypto.haetae;

import crypto.sizes.BlockLayout;

/**
 * HAETAE parameter set.
 */
public final class HaetaeParams {
	public final String name;
	public final int k;
	public final int l;
	/**
	 * Passed in as given, not derived from k or l.
	 */
	public final int signatureSize;
	public final int publicKeySize;
	public final int secretKeySize;

	/**
	 * signatureSize is stored as passed. polyBytes and seedBytes feed only the key sizes, and the
	 * layouts feed only buildIndexTable.
	 */
	public HaetaeParams(final String name, final int k, final int l, final int signatureSize,
		final int polyBytes, final int seedBytes,
		final BlockLayout[] rspLayout, final BlockLayout[] osmbtLayout)
	{
		this.name = name;
		this.k = k;
		this.l = l;
		this.signatureSize = signatureSize;

		// Build offset→block lookup: table[offset] = block index
		buildIndexTable(rspLayout);
		buildIndexTable(osmbtLayout);

		// HAETAE-2 gives 480*2+32=992, HAETAE-3 gives 1472, and HAETAE-5 gives 512*4+32=2080.
		this.publicKeySize = polyBytes * k + 32;

		// HAETAE-2 gives 2*96 + (3*64+992) + 32 = 192+1184+32 = 1408, HAETAE-3 gives 2112, and
		// HAETAE-5 gives 256+2464+32=2752.
		this.secretKeySize = k * seedBytes + ((l - 1) * 64 + this.publicKeySize) + 32;
	}

	/**
	 * Each run (start, length) writes its own array index into table[start..start+length-1]. Where
	 * runs overlap, a later run overwrites an earlier one, and unmarked offsets stay 0. Every
	 * layout in this class tiles 0 to 1023 exactly once; for example, HAETAE-2's rsp runs end at
	 * 778+246=1024. A run past 1023 throws ArrayIndexOutOfBoundsException.
	 */
	public static void buildIndexTable(final BlockLayout[] layout) {
		short[] table = new short[1024];
		for(int i = 0; i < layout.length; i++) {
			BlockLayout block = layout[i];
			// The mask reads the int as unsigned 16 bits, so a negative start such as -1 becomes
			// 65535 and fails the bounds check instead of indexing backwards.
			int off = block.totalBytes & 0xFFFF; // start of the run
			int len = block.bodyBytes & 0xFFFF; // length of the run
			for(int j = 0; j < len; j++)
		      table[off + j] = (short)i;
	    }
	}

	/**
	 * HAETAE_2 prints "HAETAE-2 (K=2, L=4, signature=1474 bytes)".
	 */
	@Override public String toString() {
		return name + " (K=" + this.k + ", L=" + this.l +
		       ", signature=" + this.signatureSize + " bytes)";
	}


	/**
	 * K=2
	 */ 
	public static final HaetaeParams HAETAE_2 = new HaetaeParams("HAETAE-2", 2, 4, 1474, 480, 96,
		new BlockLayout[] {
			new BlockLayout(0, 382), new BlockLayout(382, 246), new BlockLayout(628, 65),
			new BlockLayout(693, 7), new BlockLayout(700, 1), new BlockLayout(701, 1),
			new BlockLayout(702, 1), new BlockLayout(703, 1), new BlockLayout(704, 1),
			new BlockLayout(705, 1), new BlockLayout(706, 7), new BlockLayout(713, 65),
			new BlockLayout(778, 246)
		},
		new BlockLayout[] {
			new BlockLayout(0, 1), new BlockLayout(1, 1), new BlockLayout(2, 1),
			new BlockLayout(3, 5), new BlockLayout(8, 58), new BlockLayout(66, 246),
			new BlockLayout(312, 398), new BlockLayout(710, 247), new BlockLayout(957, 59),
			new BlockLayout(1016, 5), new BlockLayout(1021, 1), new BlockLayout(1022, 1),
			new BlockLayout(1023, 1)
		});
	/**
	 * K=3
	 */
	public static final HaetaeParams HAETAE_3 = new HaetaeParams("HAETAE-3", 3, 6, 2349, 480, 96,
		new BlockLayout[] {
			new BlockLayout(0, 266), new BlockLayout(266, 213), new BlockLayout(479, 113),
			new BlockLayout(592, 40), new BlockLayout(632, 9), new BlockLayout(641, 1),
			new BlockLayout(642, 1), new BlockLayout(643, 1), new BlockLayout(644, 1),
			new BlockLayout(645, 1), new BlockLayout(646, 1), new BlockLayout(647, 1),
			new BlockLayout(648, 1), new BlockLayout(649, 9), new BlockLayout(658, 40),
			new BlockLayout(698, 113), new BlockLayout(811, 213)
		},
		new BlockLayout[] {
			new BlockLayout(0, 1), new BlockLayout(1, 1), new BlockLayout(2, 1),
			new BlockLayout(3, 1), new BlockLayout(4, 8), new BlockLayout(12, 37),
			new BlockLayout(49, 112), new BlockLayout(161, 216), new BlockLayout(377, 269),
			new BlockLayout(646, 216), new BlockLayout(862, 112), new BlockLayout(974, 38),
			new BlockLayout(1012, 8), new BlockLayout(1020, 1), new BlockLayout(1021, 1),
			new BlockLayout(1022, 1), new BlockLayout(1023, 1)
		});
	/**
	 * K=4
	 */
	public static final HaetaeParams HAETAE_5 = new HaetaeParams("HAETAE-5", 4, 7, 2948, 512, 64,
		new BlockLayout[] {
			new BlockLayout(0, 122), new BlockLayout(122, 117), new BlockLayout(239, 102),
			new BlockLayout(341, 81), new BlockLayout(422, 59), new BlockLayout(481, 39),
			new BlockLayout(520, 23), new BlockLayout(543, 13), new BlockLayout(556, 6),
			new BlockLayout(562, 3), new BlockLayout(565, 1), new BlockLayout(566, 1),
			new BlockLayout(567, 1), new BlockLayout(568, 1), new BlockLayout(569, 1),
			new BlockLayout(570, 1), new BlockLayout(571, 1), new BlockLayout(572, 1),
			new BlockLayout(573, 1), new BlockLayout(574, 1), new BlockLayout(575, 1),
			new BlockLayout(576, 1), new BlockLayout(577, 1), new BlockLayout(578, 1),
			new BlockLayout(579, 3), new BlockLayout(582, 6), new BlockLayout(588, 13),
			new BlockLayout(601, 24), new BlockLayout(625, 39), new BlockLayout(664, 59),
			new BlockLayout(723, 81), new BlockLayout(804, 102), new BlockLayout(906, 118)
		},
		new BlockLayout[] {
			new BlockLayout(0, 1), new BlockLayout(1, 1), new BlockLayout(2, 1),
			new BlockLayout(3, 1), new BlockLayout(4, 2), new BlockLayout(6, 13),
			new BlockLayout(19, 48), new BlockLayout(67, 118), new BlockLayout(185, 204),
			new BlockLayout(389, 245), new BlockLayout(634, 204), new BlockLayout(838, 118),
			new BlockLayout(956, 48), new BlockLayout(1004, 14), new BlockLayout(1018, 2),
			new BlockLayout(1020, 1), new BlockLayout(1021, 1), new BlockLayout(1022, 1),
			new BlockLayout(1023, 1)
		});
}
