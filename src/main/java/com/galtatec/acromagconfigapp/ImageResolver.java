/*
 * Maps a model type to the drawable ids of its wiring pictures. Each listed model yields a new
 * two-element array, first picture then second, and any model not listed yields an empty array.
 * Grouped case labels fall through to one shared return, so adding a model to a group gives it
 * that group's pictures without a new line.
 */
package com.galtatec.acromagconfigapp;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain.ModelType;

/**
 * Resolves the wiring diagram images of a model type, in the order of the model's wiring array
 * that ActivityMain picks (models that share a wiring array share its images).
 */
public class ImageResolver {

	/**
	 * Builds a new array on every call, so a caller may change the result without affecting later
	 * calls or other models that share the same pictures.
	 */
	public int[] resolveImageIds(ModelType model) {
		switch (model) {
		case DT233:
		case SP233:
			// DT233 uses the SP233 pictures, so a change to this pair shows on both models.
			return new int[]{R.drawable.wiring_sp233_1, R.drawable.wiring_sp233_2};
		case DT235:
			return new int[]{R.drawable.wiring_dt235_1, R.drawable.wiring_dt235_2};
		case DT236:
		case DT237:
		case DT238:
		case SP236:
		case SP237:
		case SP238:
			// Six models, DT236 to DT238 and SP236 to SP238, share this one pair.
			return new int[]{R.drawable.wiring_sp23x_1, R.drawable.wiring_sp23x_2};
		case DT333:
		case DT336:
		case DT337:
		case DT338:
		case SP336:
		case SP337:
		case SP338:
			// DT333 takes this shared 33x pair, while SP333 keeps its own pair further down.
			return new int[]{R.drawable.wiring_sp33x_1, R.drawable.wiring_sp33x_2};
		case DT335:
			return new int[]{R.drawable.wiring_dt335_1, R.drawable.wiring_dt335_2};
		case SP333:
			return new int[]{R.drawable.wiring_sp333_1, R.drawable.wiring_sp333_2};
		case TT233:
			return new int[]{R.drawable.wiring_tt233_1, R.drawable.wiring_tt233_2};
		case TT234:
			return new int[]{R.drawable.wiring_tt234_1, R.drawable.wiring_tt234_2};
		case TT235:
			return new int[]{R.drawable.wiring_tt235_1, R.drawable.wiring_tt235_2};
		case TT236:
		case TT333:
			// TT333 reuses the TT236 pictures rather than having a pair of its own.
			return new int[]{R.drawable.wiring_tt236_1, R.drawable.wiring_tt236_2};
		case TT237:
			return new int[]{R.drawable.wiring_tt237_1, R.drawable.wiring_tt237_2};
		case TT238:
			return new int[]{R.drawable.wiring_tt238_1, R.drawable.wiring_tt238_2};
		case TT239:
			return new int[]{R.drawable.wiring_tt239_1, R.drawable.wiring_tt239_2};
		case TT334:
			return new int[]{R.drawable.wiring_tt334_1, R.drawable.wiring_tt334_2};
		case TT335:
			return new int[]{R.drawable.wiring_tt335_1, R.drawable.wiring_tt335_2};
		case TT336:
			return new int[]{R.drawable.wiring_tt336_1, R.drawable.wiring_tt336_2};
		case TT337:
			return new int[]{R.drawable.wiring_tt337_1, R.drawable.wiring_tt337_2};
		case TT338:
			return new int[]{R.drawable.wiring_tt338_1, R.drawable.wiring_tt338_2};
		case TT339:
			return new int[]{R.drawable.wiring_tt339_1, R.drawable.wiring_tt339_2};
		case TT351:
			return new int[]{R.drawable.wiring_tt351_1, R.drawable.wiring_tt351_2};
		case uB30:
			return new int[]{R.drawable.wiring_ub30_1, R.drawable.wiring_ub30_2};
		case uB31:
			return new int[]{R.drawable.wiring_ub31_1, R.drawable.wiring_ub31_2};
		case uB32:
			return new int[]{R.drawable.wiring_ub32_1, R.drawable.wiring_ub32_2};
		case uB34:
			return new int[]{R.drawable.wiring_ub34_1, R.drawable.wiring_ub34_2};
		case uB35:
			return new int[]{R.drawable.wiring_ub35_1, R.drawable.wiring_ub35_2};
		case uB37:
			return new int[]{R.drawable.wiring_ub37_1, R.drawable.wiring_ub37_2};
		case uB39:
			return new int[]{R.drawable.wiring_ub39_1, R.drawable.wiring_ub39_2};
		case uB40:
			return new int[]{R.drawable.wiring_ub40_1, R.drawable.wiring_ub40_2};
		case uB41:
			return new int[]{R.drawable.wiring_ub41_1, R.drawable.wiring_ub41_2};
		case uB42:
			return new int[]{R.drawable.wiring_ub42_1, R.drawable.wiring_ub42_2};
		case uB45:
			return new int[]{R.drawable.wiring_ub45_1, R.drawable.wiring_ub45_2};
		case uB47:
			return new int[]{R.drawable.wiring_ub47_1, R.drawable.wiring_ub47_2};
		case uB49:
			return new int[]{R.drawable.wiring_ub49_1, R.drawable.wiring_ub49_2};
		case uBSP_uB30:
		case uBSP_uB40:
		case uBSP_uB31:
		case uBSP_uB41:
			// The uB30, uB31, uB40 and uB41 variants of uBSP all show the uBSP uB30 pair.
			return new int[]{R.drawable.wiring_ubsp_ub30_1, R.drawable.wiring_ubsp_ub30_2};
		case uBSP_uB32:
			return new int[]{R.drawable.wiring_ubsp_ub32_1, R.drawable.wiring_ubsp_ub32_2};
		case uBSP_uB42:
			return new int[]{R.drawable.wiring_ubsp_ub42_1, R.drawable.wiring_ubsp_ub42_2};
		case uBSP_uB34:
		case uBSP_uB35:
			// uBSP uB35 shares the uBSP uB34 pair.
			return new int[]{R.drawable.wiring_ubsp_ub34_1, R.drawable.wiring_ubsp_ub34_2};
		case uBSP_uB37:
		case uBSP_uB47:
			// uBSP uB47 shares the uBSP uB37 pair.
			return new int[]{R.drawable.wiring_ubsp_ub37_1, R.drawable.wiring_ubsp_ub37_2};
		default:
			// A model with no case here gets a zero-length array rather than null, so a caller
			// looping over the result shows no pictures instead of failing.
			return new int[0];
		}
	}
}
