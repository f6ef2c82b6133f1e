package com.badlogic.gdx.a;

import com.badlogic.gdx.utils.d;

import java.util.Random;

/**
 * Float math helpers backed by lookup tables, plus clamps and one shared Random.
 */
public class a {
	// sine lookup table
	public static final float[] a = new float[8192];
	// cosine lookup table
	public static final float[] b = new float[8192];
	private static final int d_2;
	private static final float e;
	// atan2 lookup table
	private static final float[] f;
   public static Random c;

	static {
		for (int i = 0; i < 8192; ++i) {
			// Samples each bin at its centre, so bin i stands for (i+0.5)/8192 of a full turn.
			float f1 = (i + 0.5F) / 8192.0F * 6.2831855F;
			a[i] = ((float)Math.sin(f1));
			b[i] = ((float)Math.cos(f1));
		}

		// Overwrites the four quarter-turn entries with exact values; 22.755556 is 8192/360, so 90
		// degrees lands on index 2048.
		for (int n = 0; n < 360; n += 90) {
			a[((int)(22.755556F * n) & 0x1FFF)] = (float)Math.sin(n * 0.017453292F);
			b[((int)(22.755556F * n) & 0x1FFF)] = (float)Math.cos(n * 0.017453292F);
		}

		// 128 rows by 128 columns, and e is the step 1/127.
		d_2 = (int)Math.sqrt(16384.0D);
		e = 1.0F / (d_2 - 1);
		f = new float[16384];

		for (int i = 0; i < d_2; ++i) {
			for (int j = 0; j < d_2; ++j) {
				// Row j holds y = j/128 and column i holds x = i/128.
				f[(j * d_2 + i)] = ((float)Math.atan2((float)j / d_2, (float)i / d_2));
			}
		}
		c = new Random();
	}

   public static final float a(float max) {
      return c.nextFloat() * max;
   }
   
   public static float a(float value, float min, float max) {
	   return value < min ? min : value >max ? max : value;
   }
   
   public static final int a(final int max) {
		// The upper bound is inclusive: a(3) returns 0 to 3.
		return c.nextInt(max + 1);
	}
   
   public static int a(int value, int min, int max) {
	   return value < min ? min : value >max ? max : value;
   }


	private static final double g = d.a(d.a(16385d) - 1);

   public static int b(float amount) {
		// Shifting by 16384.5 keeps the cast on a positive number, so the result rounds half up:
		// 2.5 gives 3 and -2.5 gives -2. Holds only above -16384.5.
		return (int)(amount + 16384.5) - 16384;
	}
}
