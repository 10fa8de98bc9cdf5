package com.welbenex.dds;

/**
 * Primary and secondary display size settings of a display file.
 */
public class DisplaySize {

	/**
	 * Keeps the caller's array as passed; it is not copied.
	 */
	protected String[] attribs = null;
	protected boolean hasSecondaryDisplaySize = false;
	/**
	 * These defaults stand when attribs is null or has a length the constructor does not handle (0
	 * or more than 6): 24x80 primary, condition *DS3, no secondary size.
	 */
	protected String primaryConditionName = "*DS3";
	protected String secondaryConditionName = null;
	protected boolean primaryIs24x80 = true;

	/**
	 * Create a DisplaySize object from the display size keyword parameters.
	 * The parameters are either condition names (*DS3, *DS4) or line and
	 * column counts, optionally followed by condition names and a secondary
	 * display size.
	 *
	 * @param attribs DisplaySize attributes.
	 */
	public DisplaySize(String[] attribs) {
		this.attribs = attribs;

		if (attribs != null) {
			String attrib;
			int lineCount;
			int length = attribs.length;

			if (length == 1) {
				// Either *DS3 or *DS4
				attrib = attribs[0];

				// Matching is case-insensitive. Any other single value leaves the *DS3 defaults in
				// place.
				if ("*DS3".equalsIgnoreCase(attrib)) {
					// Default is DS3
				} else if ("*DS4".equalsIgnoreCase(attrib)) {
					primaryConditionName = "*DS4";
					primaryIs24x80 = false;
				}
			} else if (length == 2) {
				// Either: *DS3 *DS4 -- OR -- 24 *colCnt, colCnt (DS3) or 27 *colCnt,
				// colCnt (DS4)
				attrib = attribs[0];

				if ("*DS3".equalsIgnoreCase(attrib)) {
					if ("*DS4".equalsIgnoreCase(attribs[1])) {
						hasSecondaryDisplaySize = true;
						secondaryConditionName = "*DS4";
					}
				} else if ("*DS4".equalsIgnoreCase(attrib)) {
					primaryConditionName = "*DS4";
					primaryIs24x80 = false;

					if ("*DS3".equalsIgnoreCase(attribs[1])) {
						hasSecondaryDisplaySize = true;
						secondaryConditionName = "*DS3";
					}
				} else {
					// Falls back to -1 when the first token is not a number, so only exactly 24 or
					// 27 changes anything; any other count keeps the 24x80 default.
					lineCount = -1;

					try {
						lineCount = Integer.parseInt(attribs[0]);
					} catch (Exception e2) {
					}

					if (lineCount == 24) {
						// Primary is 24x80
					} else if (lineCount == 27) {
						primaryConditionName = "*DS4";
						primaryIs24x80 = false;
					}
				}
			} else if (length == 3) {
				// 24 *colCnt, colCnt (DS3) or 27 *colCnt, colCnt (DS4)
				lineCount = -1;

				try {
					lineCount = Integer.parseInt(attribs[0]);
				} catch (Exception e3) {
				}

				if (lineCount == 24) {
					// Primary is 24x80
				} else if (lineCount == 27) {
					// Unlike the 4- and 5-element cases, this case does not set *DS4 here, because
					// the condition name is taken from the third element right after.
					primaryIs24x80 = false;
				}

				// The third element is the condition name
				primaryConditionName = attribs[2];
			} else if (length == 4) {
				// Either secondary display size: 24 *colCnt, colCnt, lineCnt -OR-
				// condition of 24 *colCnt, colCnt, *DS4
				int lineCnt;
				lineCount = -1;

				try {
					lineCount = Integer.parseInt(attribs[0]);
				} catch (Exception e4) {
				}

				if (lineCount == 24) {
					// Primary is 24x80
				} else if (lineCount == 27) {
					primaryConditionName = "*DS4";
					primaryIs24x80 = false;
				}

				try {
					// The third element is read as a secondary line count. A secondary size is
					// recorded only when it differs from the primary, for example 27 after a
					// 24-line primary.
					lineCnt = Integer.parseInt(attribs[2]);
				} catch (Exception e) {
					lineCnt = -1;
				}

				if (lineCnt == 24) {
					if (!primaryIs24x80) {
						hasSecondaryDisplaySize = true;
						secondaryConditionName = "*DS3";
					}
				} else if (lineCnt == 27) {
					if (primaryIs24x80) {
						hasSecondaryDisplaySize = true;
						secondaryConditionName = "*DS4";
					}
				}
			} else if (length == 5) {
				// Either both display sizes: 24 *colCnt, colCnt, lineCnt, lineCnt --OR--
				// condition name and secondary display size: 24 *colCnt, colCnt,
				// condition 27 *colCnt, colCnt
				int secondIndex = 2;
				int lineCnt;
				lineCount = -1;

				try {
					lineCount = Integer.parseInt(attribs[0]);
				} catch (Exception e4) {
				}

				if (lineCount == 24) {
					// Primary is 24x80
				} else if (lineCount == 27) {
					primaryConditionName = "*DS4";
					primaryIs24x80 = false;
				}

				// Check for condition name in the third parameter
				attrib = attribs[2];

				// A leading '*' marks a condition name, for example "*DS3". The secondary line
				// count is then read from the fourth element instead of the third.
				if (attrib != null && attrib.length() > 0 && attrib.charAt(0) == '*') {
					// This is a condition name, so push the next element ahead
					primaryConditionName = attrib;
					secondIndex = 3;
				}

				try {
					lineCnt = Integer.parseInt(attribs[secondIndex]);
				} catch (Exception e5) {
					lineCnt = -1;
				}

				if (lineCnt == 24) {
					if (!primaryIs24x80) {
						hasSecondaryDisplaySize = true;
						secondaryConditionName = "*DS3";
					}
				} else if (lineCnt == 27) {
					if (primaryIs24x80) {
						hasSecondaryDisplaySize = true;
						secondaryConditionName = "*DS4";
					}
				}

				// Without a condition name at position 2, the fifth element is the condition name
				// and replaces any secondary name set just above. It is assigned even when no
				// secondary size was found.
				if (secondIndex == 2) {
					// not found since no condition name, so fifth element must be the
					// condition name
					secondaryConditionName = attribs[4];
				}
			} else if (length == 6) {
				// 24 *colCnt, colCnt (DS3), condition 27 *colCnt, colCnt (DS4)
				int lineCnt;
				lineCount = -1;

				try {
					lineCount = Integer.parseInt(attribs[0]);
				} catch (Exception e3) {
				}

				if (lineCount == 24) {
					// Primary is 24x80
				} else if (lineCount == 27) {
					primaryIs24x80 = false;
				}

				// The third element is the primary condition name
				primaryConditionName = attribs[2];

				try {
					lineCnt = Integer.parseInt(attribs[3]);
				} catch (Exception e) {
					lineCnt = -1;
				}

				// This case sets only the flag. The secondary condition name comes from the sixth
				// element below, whatever line count was found.
				if (lineCnt == 24) {
					if (!primaryIs24x80) {
						hasSecondaryDisplaySize = true;
					}
				} else if (lineCnt == 27) {
					if (primaryIs24x80) {
						hasSecondaryDisplaySize = true;
					}
				}

				secondaryConditionName = attribs[5];
			}
		}
	}

	/**
	 * Return true if file has a secondary display size.
	 *
	 * @return true if file has a secondary display size.
	 */
	public boolean hasSecondaryDisplaySize() {
		return hasSecondaryDisplaySize;
	}

	/**
	 * Return the name of the condition that specifies when the primary display
	 * size is used.
	 *
	 * @return The name of the condition for the primary display size.
	 */
	public String getPrimaryConditionName() {
		return primaryConditionName;
	}

	/**
	 * Return the name of the condition that specifies when the secondary display
	 * size is used.
	 *
	 * @return The name of the condition for the secondary display size.
	 */
	public String getSecondaryConditionName() {
		return secondaryConditionName;
	}

	/**
	 * Return true if the primary display size for this file is 24x80.
	 *
	 * @return true if the primary display size for this file is 24x80.
	 */
	public boolean isPrimaryDisplaySize24x80() {
		return primaryIs24x80;
	}
}
