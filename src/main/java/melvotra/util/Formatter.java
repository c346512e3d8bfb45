package melvotra.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Formats numbers for display, either as plain decimals or in scientific notation,
 * using the symbols of a given locale.
 */
public class Formatter {
	private final Locale                    d_locale;
	private final DecimalFormatSymbols      d_symbols;
	private final ArrayList<DecimalFormat>  d_decFormats;

	/**
	 * format() changes the fraction digits of these shared formats on every call.
	 */
	private final NumberFormat     d_floatFormat;
	private final NumberFormat     d_sciFormat;

	public Formatter(Locale locale) {
		d_locale     = locale;
		d_symbols    = DecimalFormatSymbols.getInstance(d_locale);
		d_decFormats = new ArrayList<>();

		d_floatFormat = new DecimalFormat("0.0", d_symbols);
		d_floatFormat.setRoundingMode(RoundingMode.HALF_UP);
		d_sciFormat   = new DecimalFormat("0.0E0", d_symbols);
		d_sciFormat.setRoundingMode(RoundingMode.HALF_UP);
	}

	protected DecimalFormatSymbols getFormatSymbols() {
		return d_symbols;
	}

	/** Returns the exponent of {@code n} in scientific notation, assuming a single leading digit of the mantissa and an integer exponent.
	 * @example 0:0, -1000:3, 1000:3, 1:0, 3.15:0, .0005:-4 */
	private static int getSciExp(double n) {
		if(n == 0)
			return 0;

		double sciExp;
		if(n<0)
			sciExp= Math.log10(-n);
		else
			sciExp= Math.log10(n);
		// Example: log10(0.0005) is about -3.3, which truncates to -3 and is then lowered to -4.
		// An exact power such as 0.001 gives exactly -3 and stays.
		int iSciExp = (int)sciExp; //truncates towards 0, so round down negative fractions below
		if(sciExp < iSciExp)
			iSciExp--;
		return iSciExp;
	}

	/** Same as {@link #getSciExp(double)}, counting digits directly for common magnitudes. */
	private static int getSciExp2(double n) {
		if(n == 0.0)
			return 0;
		if(n < 0.0)
			n = -n;

		// Example: 1234 is divided three times to reach 1.234, giving 3.
		if(n < 1e6 && n >= 1)
			for(int m=0; true; m++, n/=10) //works down in magnitude
				if(n < 10.0 && n >= 1)
					return m;
		// Example: 0.0005 is multiplied four times to reach 5, giving -4. Values outside 1e-6 to
		// 1e6 use the logarithm.
		if(n < 1 && n >= 1e-6)
			for(int m=0; true; m++, n*=10)
				if(n >=  1.0)
					return -m;
		return (int)Math.floor(Math.log10(n));
	}

	/**
	 * Powers 10^0 to 10^14 are precomputed; other exponents fall back to Math.pow.
	 */
	private static final double[] POW10 = new double[15]; //exponents 0..14
	static { for(int m=0; m<POW10.length; m++) POW10[m] = Math.pow(10.0, m); }
	private static double pow10(int n) {
		return n >= 0 && n < POW10.length  ?  POW10[n]  :  Math.pow(10.0, n);
	}

	/** Size in chars of the integer part, including the negative sign. */
	private static int getNumChars(double n) {
		// Example: -123.4 has three integer digits plus the sign, giving 4. Magnitudes below 1
		// count as one char, the "0".
		int chars = Math.max((int)Math.log10(Math.abs(n)) + 1, 1);
		if(n < 0)
			chars++;
		return chars;
	}

	/** Formats a number in a manner roughly similar to the '%f' or '%e' format codes.
	 * @param n the number value to format
	 * @param w maximum number of chars in the output string
	 * @return a String of the requested width containing a formated representation of <code>n</code> */
	public String formatFixedWidth(double n, int w) {
		return isFloatPreferred(n, w)  ?  formatFloat(n, w)  :  formatSci(n, w);
	}
	private static boolean isFloatPreferred(double n, int w) {
		final int digitsFloat = getSigDigitsFloat(n,w);
		final int digitsSci   =   getSigDigitsSci(n,w);

		// Only positive values in (0.0001, 100000) let float win ties. Negative values always take
		// the last branch, where sci must give strictly more digits.
		if(n == 0)
			return true;
		else if(0.0001 < n && n < 100000.0)  return digitsSci <= digitsFloat; //strongly favors float
		else                                 return digitsSci <  digitsFloat; //favors float
	}

	/**
	 * Returns the number of significant digits available when {@code n} is shown as a decimal
	 * in {@code width} chars, or 0 if it doesn't fit.
	 */
	private static int getSigDigitsFloat(double n, int width) {
		// One char is reserved for the decimal separator and one for the minus sign. Example:
		// width 8 and positive n give 7 digits, with exponents allowed from -6 to 5.
		final int availableDigits = (width-1) - ((n<0) ? 1 : 0);
		final int maxExp          = availableDigits - 2;
		final int minExp          = -availableDigits + 1;
		int       expMsd          = getSciExp(n);

		if(expMsd < minExp || maxExp < expMsd)
			return 0;
		int expLsd                = Math.max(minExp, expMsd - (availableDigits-1));
		int precision             = availableDigits - Math.max(0,expMsd+1);
		// Rounding can carry into a new leading digit, as 9.99 becomes 10.0, using up a digit.
		if(expandsWhenRounded(n, precision)) {
			if(maxExp < ++expMsd)
				return 0;
		}
		return expMsd - expLsd;
	}

	private static int getSigDigitsSci(double n, int width) {
		int sciExpPart     = getSciExp(n);
		// Example: 12345 has exponent 4, needing ".E", one exponent digit and a '+' added below,
		// so 4 chars; width 10 leaves 5 fraction digits.
		int digitsReq      = 2+getNumChars(sciExpPart); // ".E" plus exponent
		if(sciExpPart>0)
			digitsReq++;
		if(n<0)
			digitsReq++;
		return width-digitsReq - 1;
	}

	private static boolean expandsWhenRounded(double n, int precision) {
		double shift = pow10(precision);
		// Example: 9.96 at precision 1 rounds to 10.0, so the exponent rises from 0 to 1 and this
		// returns true.
		long rounded = Math.round(n*shift);
		return getSciExp(n) < getSciExp(rounded/shift);
	}

	public String formatFloat(double n, int w) {
	    if(Double.isInfinite(n) || Double.isNaN(n)) {//toString:
	        return pad(Double.toString(n), w);
	    }
	    // The comparison is also true for +0.0; either way the result is positive zero, so no "-0"
	    // is printed.
	    if(n == -0.0)
	    	n = 0.0;
	    int nchars       = getNumChars(n);

	    // Chars left after the integer part and separator. Example: width 8 and -12.5 use 3
	    // integer chars, leaving 4 fraction digits.
	    int    precision = Math.max(0, w - nchars - 1);
		if(expandsWhenRounded(n, precision)) { //TODO: does this account for negative zero
			nchars++;
			precision--;
		}
		if(precision < 1) return pad("0"+getFormatSymbols().getDecimalSeparator()+'0', w);

		DecimalFormat format = getFloatFormat(precision);
	    String str = format.format(n);

	    str = pad(str, w);
		// Example: "  1.2500" becomes "    1.25", keeping the width. At least one digit always
		// stays after the separator.
		str = convertTrailingZerosToLeadingSpaces(str); //could probably make padding and stripzeros a single step
	    return str;
	}
	private String pad(String str, int width) {
		try {
			// Strings longer than the width are cut on the right.
			if (width <= str.length()) {
				return str.substring(0, width);
			}

			int numSpaces = width - str.length();
			char buffer[] = new char[width];
			for (int m = 0; m < numSpaces; m++)
				buffer[m] = ' ';
			for (int m = numSpaces; m < width; m++)
				buffer[m] = str.charAt(m - numSpaces);

			return new String(buffer);
		} catch(Exception e) {
			e.printStackTrace();
			System.err.println("Error on: " + String.format("pad(%s, %d)", str, width));
			return String.format(d_locale, "%"+width+"s", str);
		}
	}

	private DecimalFormat getFloatFormat(int precision) {
		// Grows the list with nulls up to index precision so that set() below has a slot.
		if(precision >= d_decFormats.size()) {
		    for(int m=d_decFormats.size(); m<=precision; m++) {
                d_decFormats.add(null);
		    }
		}
	    DecimalFormat format      = d_decFormats.get(precision);
	    if(format == null) {
	        //build format from string
	    	char[] buffer = new char[2 + precision];
	    	buffer[0] = '0';
	    	buffer[1] = '.';
	    	for(int m=2; m<precision + 2; m++)
	    		buffer[m] = '0';

	    	format = new DecimalFormat(new String(buffer), getFormatSymbols());
	        d_decFormats.set(precision, format);
	    }
		return format;
	}
	private String convertTrailingZerosToLeadingSpaces(String str) {
		// Uses the locale separator; strings without it, such as "NaN", are returned unchanged.
		int decLocation = str.indexOf(getFormatSymbols().getDecimalSeparator());
		if(decLocation != -1) {
			int len = str.length();
			StringBuilder newStr = new StringBuilder(len);
			for(int m=len-1; decLocation+1 < m && str.charAt(m) == '0'; m--) {
				newStr.append(" ");
			}
			int lenAfterEdit = len - newStr.length();
			for(int m=0; m<lenAfterEdit; m++) {
				newStr.append(str.charAt(m));
			}
			return newStr.toString();
		}
		return str;
	}

	public String formatSci(double n, int w) {
		if(Double.isInfinite(n) || Double.isNaN(n)) {
			return pad(Double.toString(n), w);
		}
		if(n == -0.0)
			n = 0.0;

		int sciExpPart     = getSciExp (n);
		int sciExpChars    = getNumChars(sciExpPart);
		// A non-negative exponent needs an extra char for the '+' added by addPlusSignToExponent.
		if(sciExpPart>=0)
			sciExpChars++;
		int digitsReq      = 2 /*.,E*/ + sciExpChars;
		if(n<0)
			digitsReq++;

		// Example: 12345 has exponent 4, giving mantissa 1.2345.
		double sciFloatPart   = n/pow10(sciExpPart);
		int fractionDigits = w - digitsReq - 1;
		// If the rounded mantissa reaches 10, the exponent is raised and the mantissa recomputed
		// so it keeps one leading digit.
		if(expandsWhenRounded(sciFloatPart, fractionDigits)) {
			sciExpPart++;
			sciExpChars = getNumChars(sciExpPart);
			if(sciExpPart>=0)
				sciExpChars++;
			digitsReq   = 2 /*.E*/ + sciExpChars;
			if(n<0)
				digitsReq++;
			sciFloatPart   = n/pow10(sciExpPart);
			fractionDigits = w - digitsReq - 1;
		}

		// pow10 of an exponent near the double range limit can underflow to 0, making the quotient
		// infinite or NaN.
		if(Double.isInfinite(sciFloatPart) || Double.isNaN(sciFloatPart)) {//toString:
			return pad(Double.toString(sciFloatPart), w);
		}

		DecimalFormat format = getFloatFormat(fractionDigits);
		String strFraction = format.format(sciFloatPart);
		strFraction = convertTrailingZerosToLeadingSpaces(strFraction); //could probably make padding and stripzeros a single step
		String str = strFraction + "E" + sciExpPart;
		str = addPlusSignToExponent(str);
		//could add assert here to make sure we aren't going over width
		return str;
	}

	/** Formats a number intelligently up until a designated maximum precision.
	 * <ul>
	 * <li>Small numbers: use decimal digits, down to 0.01
	 * <li>Short numbers: use decimal digits, below 10000
	 * <li>Other numbers: use scientific notation
	 * */
	public String format(double n, int maxPrecision) {
		if(Double.isNaN(n) || Double.isInfinite(n))
			return Double.toString(n);

		String formattedVal = "";
		// Decimal form is used for exponents -2 to 3, i.e. magnitudes from 0.01 up to below 10000,
		// and for zero. Example: 1.23456789E8 with precision 2 gives "1.23E+8".
		int sciExp = getSciExp2(n);
		if(-3 <sciExp && sciExp <= 3) {
			d_floatFormat.setMaximumFractionDigits(maxPrecision);
			formattedVal = d_floatFormat.format(n);
		}
		else {
			d_sciFormat.setMaximumFractionDigits(maxPrecision);
			formattedVal = d_sciFormat.format(n);
			formattedVal = addPlusSignToExponent(formattedVal);
		}
		return negativeZeroCorrection(formattedVal);
	}

	private String addPlusSignToExponent(String formattedVal) {
		// Negative exponents already carry '-', so only the others get '+'.
		if(!formattedVal.contains("E-"))
			formattedVal = formattedVal.replace("E", "E+");
		return formattedVal;
	}

	/** Corrects a formatted "-0.0" (or "-0,0") to "0.0" (or "0,0"); returns other values unchanged. */
	public String negativeZeroCorrection(String formattedVal) {
		// Negative values that round to zero, such as -0.001 with two fraction digits, come out of
		// DecimalFormat as "-0.0".
		if(formattedVal.equals("-0.0")) return "0.0";
		if(formattedVal.equals("-0,0")) return "0,0";
		return formattedVal;
	}



	/** Formats a number intelligently up until a designated maximum precision.
	 * <ul>
	 * <li>Small numbers: use decimal digits, down to 0.001
	 * <li>Short numbers: use decimal digits, below 10000
	 * <li>Other numbers: use scientific notation
	 * */
	public String formatOld(double n, int maxPrecision) {
		if(Double.isNaN(n) || Double.isInfinite(n))
			return Double.toString(n);
		double abs = Math.abs(n);

		// The decimal branch covers zero and magnitudes in [0.001, 10000).
		if(n == 0.0 || abs >= 0.001 && abs < 10000) { 		// decimal
			final int limit = 14;
			int start = maxPrecision+1;
			if(n<0)
				start++;
			// Tries widths up to 13 until the decimal form holds maxPrecision significant digits,
			// then falls back to the locale's default NumberFormat.
			for(int m=start; m<limit; m++) { 						//"f" format
				int sigDigs = getSigDigitsFloat(n, m)+1;
				if(sigDigs >= maxPrecision)
					return formatFloat(n, m).trim();
			}
			return NumberFormat.getInstance(d_locale).format(n);
		}

		return tryFormatSciNew(n, maxPrecision);
	}
	public String tryFormatSciNew(double n, int maxPrecision) {
		// Counts the sign, the separator and 'E'; the exponent's digits are added below.
		int specCharCount = 0;  if(n<0) specCharCount++;  specCharCount++;  specCharCount++;  //sign, decimal point and 'E'
		int sciExpPart = getSciExp(n);
		int digitsReq  = getNumChars(sciExpPart);
		specCharCount += digitsReq;

		final int width = maxPrecision + specCharCount;
		return formatSci(n, width).trim();
	}
	public String tryFormatSciOld(double n, int maxPrecision) {
		final int limit = 14;
		for(int m=maxPrecision; m<limit; m++) {                  //"esci" format
			int sigDigs = getSigDigitsSci(n, m)+1;
			if(sigDigs >= maxPrecision)
				return formatSci(n, m).trim();
		}
		return null;
	}


	public static void main(String[] args) {
		Formatter formatter = new Formatter(Locale.ENGLISH);
		System.out.println(formatter.format(1.23456789E8, 2));
		System.out.println(formatter.format(1.23456789E-4, 2));
		System.out.println();
		System.out.println(formatter.format(Double.NaN, 5));
		System.out.println(formatter.format(Double.NEGATIVE_INFINITY, 5));
		System.out.println(formatter.format(Double.POSITIVE_INFINITY, 5));
		System.out.println(formatter.format(-Double.MAX_VALUE, 5));
		System.out.println(formatter.format(Double.MAX_VALUE, 5));
		System.out.println(formatter.format(-Double.MIN_VALUE, 5));
		System.out.println(formatter.format(Double.MIN_VALUE, 5)
		);
		System.out.println(formatter.format(.00010, 5));
		System.out.println(formatter.format(-.00010, 5));
		System.out.println(formatter.format(.01000, 5));
		System.out.println(formatter.format(-.01000, 5));
		System.out.println(formatter.format(.01000, 1));
		System.out.println(formatter.format(-.01000, 1));

		System.out.println();
		formatter = new Formatter(Locale.GERMANY);
		System.out.println(formatter.format(Double.NaN, 5));
		System.out.println(formatter.format(Double.NEGATIVE_INFINITY, 5));
		System.out.println(formatter.format(Double.POSITIVE_INFINITY, 5));
		System.out.println(formatter.format(-Double.MAX_VALUE, 5));
		System.out.println(formatter.format(Double.MAX_VALUE, 5));
		System.out.println(formatter.format(-Double.MIN_VALUE, 5));
		System.out.println(formatter.format(Double.MIN_VALUE, 5));
		System.out.println(formatter.format(.00010, 5));
		System.out.println(formatter.format(-.00010, 5));
		System.out.println(formatter.format(.01000, 5));
		System.out.println(formatter.format(-.01000, 5));
		System.out.println(formatter.format(.01000, 1));
		System.out.println(formatter.format(-.01000, 1));
	}
}
