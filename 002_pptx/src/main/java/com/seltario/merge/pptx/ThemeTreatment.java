package com.seltario.merge.pptx;

/**
 * What to do with the themes of the presentations being merged.
 */
public enum ThemeTreatment {

	/** Layouts are matched by name alone, whatever their theme. */
	IGNORE,

	/** Each source's themes get a name of their own, and layouts are matched by theme and name. */
	RENAME
}
