package com.welbenex.viewj.ui;

import com.welbenex.term.Field;
import com.welbenex.viewj.vform.VFieldInterface;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class VFormPanelField
	extends VFormPanelText
	implements Field, VFieldInterface
{
	protected boolean editable = true; // is this field editable?
	protected boolean optional = false; // is this field optional?
	protected boolean required = false; // is this field required?
	protected boolean processed = false; // has this field been processed?
	protected boolean numericsOnly = false; // only accept numerics
	protected boolean error = false; // field in error?
	protected int errorCode = 0; // error code
	protected String errorMsg; // error message
	protected String defaultValue; // default value for field
	protected int decimalPlaces = -1; // number of decimal places (or -1)
	protected boolean impliedDecimal = false; // does field have implied decimals
	protected int minLength = 0; // desired minimum length (or 0)
	protected int alignment = 0; // desired alignment
	/**
	 * Starts as 65536, the plain-text kind in setDatatype.
	 */
	protected int datatype = 65536; // desired data type
	protected boolean dirty = false; // modified?

	private static final String[] YMDPattern =
		{
			"yyyy, MMMM d",
			"yyyy MMM d",
			"yy/M/d",
			"yyyy/M/d",
			"yy-M-d",
			"yyyy-M-d",
			"yy M d",
			"yyyy M d",
			"yyMMdd",
			"yyyyMMdd" };

	private static final String[] MDYPattern =
		{
			"MMMM d, yyyy",
			"MMM d, yyyy",
			"M/d/yy",
			"M/d/yyyy",
			"M-d-yy",
			"M-d-yyyy",
			"M d yy",
			"M d yyyy",
			"MMddyy",
			"MMddyyyy" };

	private static final String[] DMYPattern =
		{
			"d MMMM yyyy",
			"d MMM yyyy",
			"d/M/yy",
			"d/M/yyyy",
			"d-M-yy",
			"d-M-yyyy",
			"d M yy",
			"d M yyyy",
			"ddMMyy",
			"ddMMyyyy" };

	/**
	 * dump the field to a string
	 */

	@Override
	public String toString()
	{
		// Falls back to "\n" when the property is missing.
		String ezNL = System.getProperty( "line.separator" );
		if( ezNL == null ) ezNL = "\n";

		String ezTmp = ezNL+"---------------------------------"+ezNL;
		ezTmp += super.toString() + ezNL;
		ezTmp += "isEditable? " + isEditable() + ezNL;
		ezTmp += "isOptional? " + isOptional() + ezNL;
		ezTmp += "isRequired? " + isRequired() + ezNL;
		ezTmp += "isProcessed? " + isProcessed() + ezNL;
		ezTmp += "isNumericsOnly? " + isNumericsOnly() + ezNL;
		ezTmp += "Datatype = "+getDatatype()+ezNL;
		ezTmp += "---------------------------------"+ezNL;

		return ezTmp;
	}

	/**
	 * is field editable?
	 */

	@Override
	public boolean isEditable()
	{
		return editable;
	}

	/**
	 * set field editability
	 */

	@Override
	public void setEditable( boolean init )
	{
		editable = init;
	}

	/**
	 * is field optional?
	 */

	@Override
	public boolean isOptional()
	{
		return optional;
	}

	/**
	 * set field to optional or mandatory
	 */

	@Override
	public void setOptional( boolean init )
	{
		optional = init;
	}

	/**
	 * is field required?
	 */

	@Override
	public boolean isRequired()
	{
		return required;
	}

	/**
	 * set field required
	 */

	@Override
	public void setRequired( boolean init )
	{
		required = init;
	}

	/**
	 * has field been processed?
	 */

	@Override
	public boolean isProcessed()
	{
		return processed;
	}

	/**
	 * set field processed
	 */

	@Override
	public void setProcessed( boolean init )
	{
		processed = init;
	}

	/**
	 * property to know if only numbers can be input into this
	 */

	@Override
	public boolean isNumericsOnly()
	{
		return numericsOnly;
	}

	/**
	 * property to limit field to numerics only
	 */

	private void setNumericsOnly( boolean init )
	{
		numericsOnly = init;
	}

	/**
	 * get error flag for field
	 */

	@Override
	public boolean getError()
	{
		return error;
	}

	/**
	 * set error flag for field
	 */

	@Override
	public void setError( boolean init )
	{
		// Clearing the flag also clears the code and the message.
		error = init;
		if( !init )
		{
			errorCode = 0;
			errorMsg = null;
		}
	}

	/**
	 * get error code for field
	 */

	@Override
	public int getErrorCode()
	{
		return errorCode;
	}

	/**
	 * set error code for field
	 */

	@Override
	public void setErrorCode( int init )
	{
		// A code of 0 means no error: it clears the flag and the message.
		errorCode = init;
		if( errorCode == 0 )
		{
			error = false;
			errorMsg = null;
		}
	}

	/**
	 * get error message for field
	 */

	@Override
	public String getErrorMessage()
	{
		return errorMsg;
	}

	/**
	 * set error message for field
	 */

	@Override
	public void setErrorMessage( String msg )
	{
		errorMsg = msg;
	}

	/**
	 * get the value of the field
	 */

	@Override
	public String getFieldValue()
	{
		// The field value is the text currently displayed.
		return getDisplayValue();
	}

	/**
	 * set the value of the field
	 */

	@Override
	public void setFieldValue( String init )
	{
		setValue( init );
	}

	/**
	 * set the default value for this field
	 */

	@Override
	public void setDefaultValue( String value )
	{
		defaultValue = value;
	}

	/**
	 * get the default value for this field
	 */

	@Override
	public String getDefaultValue()
	{
		return defaultValue;
	}

	/**
	 * property to know decimal places
	 */

	@Override
	public int getDecimalPlaces()
	{
		return decimalPlaces;
	}

	/**
	 * property to set number of decimal places
	 */

	private void setDecimalPlaces( int init )
	{
		decimalPlaces = init;
	}

	/**
	 * property to know if the decimal places are implied
	 */

	@Override
	public boolean getImpliedDecimal()
	{
		return impliedDecimal;
	}

	/**
	 * property to set implied decimal places
	 */

	private void setImpliedDecimal( boolean init )
	{
		impliedDecimal = init;
	}

	/**
	 * property to know minimum length of this field
	 */

	@Override
	public int getMinimumLength()
	{
		return minLength;
	}

	/**
	 * set minimum length
	 *
	 * @param init an integer length or 0 to un-set minimum length
	 */

	@Override
	public void setMinimumLength( int init )
	{
		minLength = init;
	}

	/**
	 * get alignment
	 */

	@Override
	public int getAlignment()
	{
		return alignment;
	}

	/**
	 * set alignment
	 */

	@Override
	public void setAlignment( int init )
	{
		alignment = init;
	}

	/**
	 * get datatype
	 */

	@Override
	public int getDatatype()
	{
		return datatype;
	}

	/**
	 * set datatype
	 */

	@Override
	public void setDatatype( int init )
	{
		// Codes 65536 to 65540 are fixed kinds; every other value describes a number. 65537 is the
		// only one of those kinds that is numerics-only. Note that the special cases leave
		// decimalPlaces and impliedDecimal as they were.
		datatype = init;

		// special cases get special handling

		switch( datatype )
		{
			case 65536 :
				setNumericsOnly( false );
				break;

			case 65537 :
				setNumericsOnly( true );
				break;

			case 65538 :
			case 65539 :
			case 65540 :
				setNumericsOnly( false );
				break;

			//
			// otherwise, a negative datatype gives the number of implied
			// decimal places, a positive one the number of explicit
			// decimal places, and 0 a number with unspecified decimals.
			//

			default :
				if( datatype < 0 )
				{
					setImpliedDecimal( true );
					// For example, -2 means two implied decimal places.
					setDecimalPlaces( -datatype );
					setNumericsOnly( true );
				}
				else if( datatype > 0 )
				{
					setImpliedDecimal( false );
					setDecimalPlaces( datatype );
					setNumericsOnly( true );
				}
				else // number with unspecified decimal places
				{
					setDecimalPlaces( -1 );
					setImpliedDecimal( false );
					setNumericsOnly( true );
				}
		}
	}

	@Override
	public void validateData( Locale ezLocale )
	{
		// A null display value is treated as blank, so the checks below never see null.
		String ezValue = getDisplayValue();
		if( ezValue == null )
		{
			ezValue = "";
		}

		// if we're required and the data is blank, then flag required field

		if( isRequired() && ezValue.trim().length() == 0 )
		{
			// setError comes before setErrorCode so the code stays 202. setError(true) does not
			// touch the code, but a code of 0 would clear the flag.
			setError( true );
			setErrorCode( 202 );
			setErrorMessage( "Required Field" );
			setValue( ezValue );
			return;
		}

		// or if value is less than the specified minimum length, flag it

		if( ezValue.length() < getMinimumLength() )
		{
			// notice here we don't set a view-j error code, just a message...
			// which means we can use getErrorCode() to determine required
			// vs. minimum length.

			setErrorCode( 0 );
			// The order matters: setErrorCode(0) clears the error flag, so calling it after
			// setError(true) would leave the field unflagged.
			setError( true );
			setErrorMessage( "Minimum Length is " + getMinimumLength() );
			setValue( ezValue );
			return;
		}

		// if the data type is text, then other datatype specific processing
		// isn't necessary. For other datatypes, we have more to do.
		if( getDatatype() == 65536 )
		{
			setValue( ezValue );
			return;
		}

		int ezDecimalPlaces = getDecimalPlaces();
		String ezTmp = ezValue.trim();
		String ezFormattedValue = null;
		DecimalFormat ezFormat;

		try
		{
			// The cast assumes the locale's NumberFormat is a DecimalFormat. Any failure,
			// including a ClassCastException, is reported as error 9999.
			ezFormat = (DecimalFormat) NumberFormat.getInstance( ezLocale );
		}
		catch( Exception e )
		{
			setError( true );
			setErrorCode( 9999 );
			setErrorMessage( "Call to native language support intrinsic failed" );
			setValue( ezValue );
			return;
		}

		// numbers are only validated here, except plain numerics which are
		// stored formatted; dates are stored in their normalized form

		if( getImpliedDecimal() )
		{
			try
			{
				// The normalized result is discarded, so implied-decimal fields keep the text
				// exactly as the user typed it. Errors other than 206 surface as code 207.
				formatDecimalNumber(
					ezFormat,
					ezTmp,
					getDataBufferLength(),
					getDatatype(),
					ezDecimalPlaces );
			}
			catch( Exception e )
			{
				setError( true );
				setErrorCode( 207 );
				setErrorMessage(
					"This field can only contain a number (" +
					ezDecimalPlaces + " decimal places implied)" );
				setValue( ezValue );
				return;
			}
		}
		else if( getDatatype() == 65537 )
		{
			try
			{
				// Only datatype 65537 stores the normalized text. That datatype accepts digits
				// only.
				ezValue = formatDecimalNumber(
					ezFormat,
					ezValue,
					getDataBufferLength(),
					getDatatype(),
					ezDecimalPlaces );
			}
			catch( Exception e )
			{
				setError( true );
				setErrorCode( 204 );
				setErrorMessage( "This field can only contain digits (0-9)" );
				setValue( ezValue );
				return;
			}
		}
		else if( getDatatype() == 65540 )
		{
			// Datatypes 65540, 65538 and 65539 are YMD, DMY and MDY dates. The order codes 2, 1
			// and 0 select the pattern list used in parseDate.
			ezFormattedValue = parseDateString(
				ezLocale,
				ezValue,
				getDataBufferLength(),
				2 );
			if( ezFormattedValue == null )
			{
				setError( true );
				setErrorCode( 210 );
				setErrorMessage( "The field must be a valid date, in YMD order" );
				setValue( ezValue );
				return;
			}
			else
			{
				setValue( ezFormattedValue );
				return;
			}
		}
		else if( getDatatype() == 65538 )
		{
			ezFormattedValue = parseDateString(
				ezLocale,
				ezValue,
				getDataBufferLength(),
				1 );
			if( ezFormattedValue == null )
			{
				setError( true );
				setErrorCode( 208 );
				setErrorMessage( "The field must be a valid date, in DMY order" );
				setValue( ezValue );
				return;
			}
			else
			{
				setValue( ezFormattedValue );
				return;
			}
		}
		else if( getDatatype() == 65539 )
		{
			ezFormattedValue = parseDateString(
				ezLocale,
				ezValue,
				getDataBufferLength(),
				0 );
			if( ezFormattedValue == null )
			{
				setError( true );
				setErrorCode( 209 );
				setErrorMessage( "The field must be a valid date, in MDY order" );
				setValue( ezValue );
				return;
			}
			else
			{
				setValue( ezFormattedValue );
				return;
			}
		}
		else if( ezDecimalPlaces < 0 )
		{
			try
			{
				formatDecimalNumber(
					ezFormat,
					ezValue,
					getDataBufferLength(),
					getDatatype(),
					ezDecimalPlaces );
			}
			catch( Exception e )
			{
				setError( true );
				setErrorCode( 205 );
				setErrorMessage(
					"This field can only contain a number (" +
					ezDecimalPlaces + " decimal places)" );
				setValue( ezValue );
				return;
			}
		}
		else if( ezDecimalPlaces > 0 )
		{
			try
			{
				formatDecimalNumber(
					ezFormat,
					ezValue,
					getDataBufferLength(),
					getDatatype(),
					ezDecimalPlaces );
			}
			catch( Exception e )
			{
				setError( true );
				setErrorCode( 205 );
				setErrorMessage(
					"This field can only contain a number (" +
					ezDecimalPlaces + " decimal places)" );
				setValue( ezValue );
				return;
			}
		}
		setValue( ezValue );
	}

	///////////////////////////////////////////////////////////////////////
	// dirty flag controls
	///////////////////////////////////////////////////////////////////////

	public boolean isDirty()
	{
		return dirty;
	}

	public void setDirty( boolean init )
	{
		dirty = init;
	}

	@Override
	public void setValue( String init )
	{
		super.setValue( init );
	}

	public boolean isError()
	{
		return getError();
	}

	public boolean isSecure()
	{
		return false;
	}

	public boolean isAuto()
	{
		return false;
	}

	public boolean isForceUpperCase()
	{
		return false;
	}

	public String getAllowChars()
	{
		if( isNumericsOnly() )
		{
			// These are ASCII digits, '.' and ',', signs and 'E'. Locale-specific separators are
			// not covered.
			return "01234567890.,+-E";
		}
		return null;
	}

	public String getEditMask()
	{
		return null;
	}

	////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////
	//// Intrinsic Functions
	////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////

	private static String stripLeadingZeros(
		String ezTmp,
		char ezZeroDigit,
		char ezDecimal,
		char ezSeparator )
	{
		int i;
		for( i = 0; i < ezTmp.length(); i++ )
		{
			if( ezTmp.charAt( i ) != ezZeroDigit
				&& ezTmp.charAt( i ) != ezSeparator )
			{
				break;
			}
		}
		if( i > 0 )
		{
			ezTmp = ezTmp.substring( i );
		}
		if( ezTmp.trim().length() == 0 )
		{
			ezTmp = ezZeroDigit + "";
		}
		if( ezTmp.charAt( 0 ) == ezDecimal )
		{
			ezTmp = ezZeroDigit + ezTmp;
		}
		return ezTmp;
	}

	/**
	 * Drops the last digit of ezTmp and rounds half-up, but an exact 5 on a negative value is only
	 * truncated. A trailing decimal point or separator is kept and the digit before it is
	 * processed instead. For example, "1.24" gives "1.2". Each call shortens the text by one digit
	 * at most; round() keeps calling it until the length is right.
	 */
	private static String roundOrTruncate(
		String ezTmp,
		boolean ezNegative,
		char ezZeroDigit,
		char ezDecimal,
		char ezSeparator )
	{
		int i = ezTmp.length() - 1;
		if( i < 0 )
		{
			return "";
		}
		char j = ezTmp.charAt( i );

		// note that (char)(5) does not convert to 5, its the same as
		// the zero digit, plus (byte) the number 5
		char ezHalf = (char) (ezZeroDigit + 5);

		// if the last digit is the decimal point, then keep it and
		// process the rest

		if( j == ezDecimal )
		{
			if( i == 0 )
			{
				return "" + ezDecimal;
			}
			return roundOrTruncate(
				ezTmp.substring( 0, i ),
				ezNegative,
				ezZeroDigit,
				ezDecimal,
				ezSeparator ) + ezDecimal;
		}

		// if the last digit is the separator, then keep it and
		// process the rest

		if( j == ezSeparator )
		{
			if( i == 0 )
			{
				return "" + ezSeparator;
			}
			return roundOrTruncate(
				ezTmp.substring( 0, i ),
				ezNegative,
				ezZeroDigit,
				ezDecimal,
				ezSeparator ) + ezSeparator;
		}

		// if the last digit is less than 5, then remove it and return

		if( j < ezHalf )
		{
			if( i == 0 )
			{
				return "";
			}
			return ezTmp.substring( 0, i );
		}

		// if the number is exactly ezHalf and we have a negative number,
		// then remove it and return

		if( j == ezHalf && ezNegative )
		{
			if( i == 0 )
			{
				return "";
			}
			return ezTmp.substring( 0, i );
		}

		// otherwise, we'll need to carry...

		if( --i < 0 )
		{
			return "1";
		}
		j = ezTmp.charAt( i );
		boolean ezRemovedDecimal = false;
		boolean ezRemovedSeparator = false;

		// if the next digit is the decimal point, then repeat

		if( j == ezDecimal )
		{
			if( --i < 0 )
			{
				return "1" + ezDecimal;
			}
			j = ezTmp.charAt( i );
			ezRemovedDecimal = true;
		}

		// or if the next digit is the separator, then repeat

		else if( j == ezSeparator )
		{
			if( --i < 0 )
			{
				return "1" + ezSeparator;
			}
			j = ezTmp.charAt( i );
			ezRemovedSeparator = true;
		}

		// ok, if this character isn't a 9, then just bump by 1...

		char ezCarry;
		String ezHead = ezTmp.substring( 0, i );
		if( j != '9' )
		{
			++j;
			ezCarry = j;
		}
		else
		{
			// otherwise, the carried digit becomes zero...

			ezCarry = ezZeroDigit;
			ezHead = roundOrTruncate(
				ezHead + j,
				ezNegative,
				ezZeroDigit,
				ezDecimal,
				ezSeparator );
		}

		// now, we'll either have just the jth character, or if we removed the
		// decimal point or the separator, then we'll use that...

		if( ezRemovedDecimal )
		{
			return ezHead + ezCarry + ezDecimal;
		}
		if( ezRemovedSeparator )
		{
			return ezHead + ezCarry + ezSeparator;
		}
		return ezHead + ezCarry;
	}

	/**
	 * Reduces the fraction from i digits to j digits by rounding. k = i - j characters are
	 * removed, then the text is zero-padded back up to the target length m. For example, i = 11
	 * and j = 9 removes 2 digits. When i is 0 the last character is dropped, and when k <= 0 the
	 * text is returned unchanged.
	 */
	private static String round(
		String ezTmp,
		int i,
		int j,
		boolean ezNegative,
		char ezZeroDigit,
		char ezDecimal,
		char ezSeparator )
		throws ParseException
	{
		if( ezTmp == null || ezTmp.length() <= 1 )
		{
			return "";
		}

		if( i == 0 )
		{
			return ezTmp.substring( 0, ezTmp.length() - 1 );
		}

		int k = i - j;
		if( k <= 0 )
		{
			return ezTmp;
		}

		int m = ezTmp.length() - k;
		for( ; ezTmp.length() > m; )
		{
			ezTmp = roundOrTruncate(
				ezTmp,
				ezNegative,
				ezZeroDigit,
				ezDecimal,
				ezSeparator );
		}
		for( ; ezTmp.length() < m; )
		{
			ezTmp = ezTmp + ezZeroDigit;
		}

		return ezTmp;
	}

	/**
	 * Returns false if any group after a separator c is shorter than the group size i. A group may
	 * be longer. For example, with i = 3, "1,234,567" passes and "1,23" fails. Text before the
	 * first separator is not checked, and the method recurses over the rest of the string.
	 */
	private static boolean checkCommas( String s, char c, int i )
	{
		int k = s.indexOf( c ); // get the location of the next comma
		if( k < 0 ) // if there isn't one
		{
			return true; // there are no commas, so that's ok
		}

		int j;
		if( k + 1 == s.length() ) // if we put a comma at the end of the string
		{
			j = -1; // then there is no following comma
		}
		else // otherwise look-ahead
		{
			j = s.indexOf( c, k + 1 ); // get the location of the next comma
		}

		if( j < 0 ) // are we at the end?
		{
			if( s.length() - (k + 1) < i ) // yes,
			{
				return false; // less than the group size hoses it
			}
		}
		else
		{
			// otherwise, check everything between the two commas

			if( (j - (k + 1)) < i )
			{
				return false; // less than the group size hoses it
			}

			if( j + 1 != s.length() ) // if the last comma isn't at the string end
			{
				return checkCommas( s.substring( j + 1 ), c, i ); // check end of string
			}
		}
		return true;
	}

	/**
	 * Checks and normalizes a numeric entry for the given datatype and buffer size. It throws
	 * ParseException when the text is not an acceptable number. When there are too many decimal
	 * places it sets error 206 and returns the input unchanged instead of throwing, so callers
	 * must check getError() as well as catching.
	 */
	private String formatDecimalNumber(
		DecimalFormat ezFormat,
		String ezValue,
		int ezDataSize,
		int ezDatatype,
		int ezDecimalPlaces )
		throws ParseException
	{
		if( ezValue == null || ezValue.trim().length() == 0 )
		{
			return ezValue;
		}

		DecimalFormatSymbols ezSymbols = ezFormat.getDecimalFormatSymbols();
		char ezSep = ezSymbols.getGroupingSeparator();
		char ezDecimal = ezSymbols.getDecimalSeparator();
		char ezMinus = ezSymbols.getMinusSign();
		char ezZeroDigit = ezSymbols.getZeroDigit();

		int ezSepInt = ezFormat.getGroupingSize();

		// trim surrounding blanks

		String ezNum = ezValue.trim();

		// is it a minus number? the sign is only allowed in front

		boolean ezNegative = false;
		// A minus sign is accepted only in first position; anywhere else it is rejected. The sign
		// is removed here and put back after sizing.
		int j = ezNum.indexOf( ezMinus );
		if( j > 0 )
		{
			throw new ParseException( "Invalid number", 0 );
		}
		if( j == 0 )
		{
			ezNegative = true;
			if( ezNum.length() > 1 )
			{
				ezNum = ezNum.substring( 1 );
			}
			else
			{
				ezNum = "";
			}
		}

		j = ezNum.indexOf( '+' );
		if( j > 0 )
		{
			throw new ParseException( "Invalid number", 0 );
		}
		if( j == 0 )
		{
			if( ezNum.length() > 1 )
			{
				ezNum = ezNum.substring( 1 );
			}
			else
			{
				ezNum = "";
			}
		}

		// special datatypes can't be negative and hold digits only

		if( ezDatatype > 65535 )
		{
			if( ezNegative )
			{
				throw new ParseException( "Number must be positive", 0 );
			}
			if( ezNum.indexOf( ezSep ) > 0
				|| ezNum.indexOf( ezDecimal ) > 0
				|| ezNum.indexOf( ' ' ) > 0 )
			{
				throw new ParseException( "Number must only contain digits", 0 );
			}
			for( int i = 0; i < ezNum.length(); i++ )
			{
				char c = ezNum.charAt( i );
				if( c < ezZeroDigit || c > ezZeroDigit + 9 )
				{
					throw new ParseException( "Number must only contain digits", 0 );
				}
			}
		}

		// or, if its a number with an implied decimal point, then just make
		// sure it has enough digits in it

		else if( ezDatatype < 0 )
		{
			j = ezNum.indexOf( ezDecimal ); // get the location of the decimal
			// With a leading decimal point, the remaining digits must still number at least
			// ezDecimalPlaces, or the length check below throws.
			if( j == 0 ) // if the first digit is a decimal
			{
				ezNum = ezNum.substring( 1 ); // remove the decimal

				// the rest may not contain separators, another decimal
				// or embedded blanks

				if( ezNum.indexOf( ezSep ) >= 0 // if we have a separator
					|| ezNum.indexOf( ezDecimal ) >= 0 // if we have a decimal
					|| ezNum.indexOf( ' ' ) > 0 ) // if we have trailing blanks
				{
					throw new ParseException( "Invalid Number", 0 );
				}

				j = -1;
			}

			else if( j == ezNum.length() - 1 ) // last digit is a decimal?
			{
				ezNum = ezNum.substring( 0, j ); // remove the decimal
				j = -1;
			}

			// if we have a decimal point inside the number, pad the
			// fraction with zeros and remove the decimal point

			if( j > 0 ) // was a decimal part removed?
			{
				int i = ezNum.length() - j - 1; // calculate decimal parts
				if( i > ezDecimalPlaces )
				{
					setError( true );
					setErrorCode( 206 );
					setErrorMessage(
						"Maximum Decimal Places " + ezDecimalPlaces );
					return ezValue;
				}

				// formatDecimalNumber based on the specified # of decimal places

				for( ; i < ezDecimalPlaces; i++ )
				{
					ezNum = ezNum + ezZeroDigit;
				}

				// remove the decimal point from the output

				ezNum =
					ezNum.substring( 0, j )
						+ ezNum.substring( j + 1 );
			}

			// can't have less digits than the decimal places

			if( ezNum.length() < ezDecimalPlaces )
			{
				throw new ParseException( "Invalid Number", 0 );
			}

			// get the number of digits before the decimal point

			j = ezNum.length() - ezDecimalPlaces;

			String sLeft;
			if( j == 0 ) // no integer digits?
			{
				sLeft = ""; // then there is no integer part
			}
			else
			{
				// remove leading zeros from the integer part

				sLeft = stripLeadingZeros(
					ezNum.substring( 0, j ),
					ezZeroDigit,
					ezDecimal,
					ezSep );

				// validate separators

				if( sLeft != null && sLeft.length() == 1
					&& sLeft.charAt( 0 ) == ezZeroDigit )
				{
					sLeft = "";
				}
				else if( !checkCommas( sLeft, ezSep, ezSepInt ) )
				{
					throw new ParseException( "Invalid Number", 0 );
				}
			}

			String sRight = ezNum.substring( j );
			if( sRight.indexOf( ezSep ) >= 0
				|| sRight.indexOf( ezDecimal ) >= 0
				|| sRight.indexOf( ' ' ) > 0 )
			{
				throw new ParseException( "Invalid Number", 0 );
			}
			ezNum = sLeft + sRight;
		}

		// or if the datatype is a number with no implied decimal, then
		// make sure the string is a bona fide number with the desired
		// number of trailing decimals and commas in the right places

		else if( ezDatatype >= 0 )
		{
			// remove any leading zeroes

			ezNum = stripLeadingZeros( ezNum, ezZeroDigit, ezDecimal, ezSep );
			for( int i = 0; i < ezNum.length(); i++ )
			{
				char c = ezNum.charAt( i );
				if( ( c < ezZeroDigit || c > ezZeroDigit + 9 ) && c != ezDecimal && c != ezSep )
				{
					throw new ParseException( "Invalid Number", 0 );
				}
			}

			// if no decimal places are specified, then we need to verify
			// that the separators are in the right places

			if( ezDecimalPlaces < 0 )
			{
				j = ezNum.indexOf( ezDecimal ); // look for a decimal point
				if( j >= 0 ) // if it has one,
				{
					// then we need to validate the separators

					if( j > 0 // are there digits before the decimal?
						&& !checkCommas( // and are they properly spaced
							// between the separators?
							ezNum.substring( 0, j ),
							ezSep,
							ezSepInt ) )
					{
						throw new ParseException( "Invalid Number", 0 );
					}

					// verify the decimal points

					int i = ( ezNum.length() - j - 1 );
					if( i > 0 ) // if we have decimal places
					{
						String sRight = ezNum.substring( j + 1 );
						if( sRight.indexOf( ezSep ) >= 0
							|| sRight.indexOf( ezDecimal ) >= 0
							|| sRight.indexOf( ' ' ) > 0 )
						{
							throw new ParseException( "Invalid Number", 0 );
						}
						// Fractions longer than 9 digits are rounded down to 9.
						if( i > 9 )
						{
							ezNum =
								round(
									ezNum,
									i,
									9,
									ezNegative,
									ezZeroDigit,
									ezDecimal,
									ezSep );
						}
					}

					// if we have a minus sign, then add one to the size

					i = ( ezNegative ? 1 : 0 );

					if( ezNum.length() + i > ezDataSize )
					{
						// If the integer part alone (j characters) does not fit, rounding the
						// fraction cannot help.
						if( ezDataSize < j )
						{
							throw new ParseException( "Number too large", 0 );
						}
						ezNum =
							round(
								ezNum,
								( ezNum.length() + i ) - j,
								ezDataSize - j,
								ezNegative,
								ezZeroDigit,
								ezDecimal,
								ezSep );
					}
				}
				else if( !checkCommas( // are they properly spaced
					// between the separators?
					ezNum,
					ezSep,
					ezSepInt ) )
				{
					throw new ParseException( "Invalid Number", 0 );
				}
			}
			else
			{
				j = ezNum.indexOf( ezDecimal );
				if( j >= 0 ) // if it has one,
				{
					// then we need to validate the separators

					if( j > 0 // are there digits before the decimal?
						&& !checkCommas( // and are they properly spaced
							// between the separators?
							ezNum.substring( 0, j ),
							ezSep,
							ezSepInt ) )
					{
						throw new ParseException( "Invalid Number", 0 );
					}

					// verify the decimal points

					int i = ( ezNum.length() - j - 1 );
					if( i > 0 ) // if we have decimal places
					{
						String sRight = ezNum.substring( j + 1 );
						if( sRight.indexOf( ezSep ) >= 0
							|| sRight.indexOf( ezDecimal ) >= 0
							|| sRight.indexOf( ' ' ) > 0 )
						{
							throw new ParseException( "Invalid Number", 0 );
						}
						if( i > ezDecimalPlaces )
						{
							setError( true );
							setErrorCode( 206 );
							setErrorMessage(
								"Maximum Decimal Places " + ezDecimalPlaces );
							return ezValue;
						}
					}
				}
				else
				{
					if( !checkCommas( // are they properly spaced
						// between the separators?
						ezNum,
						ezSep,
						ezSepInt ) )
					{
						throw new ParseException( "Invalid Number", 0 );
					}
					// A value with no decimal point gets one, followed by ezDecimalPlaces zeros.
					// For example, with 2 places, "12" becomes "12.00".
					j = ezNum.length();
					ezNum = ezNum + ezDecimal;
					for( int i = 0; i < ezDecimalPlaces; i++ )
					{
						ezNum = ezNum + ezZeroDigit;
					}
				}

				// if we have a minus sign, then add one to the size

				int i = ( ezNegative ? 1 : 0 );

				if( ezNum.length() + i > ezDataSize )
				{
					if( ezDataSize < j )
					{
						throw new ParseException( "Number too large", 0 );
					}

					ezNum =
						round(
							ezNum,
							( ezNum.length() + i ) - j,
							ezDataSize - j,
							ezNegative,
							ezZeroDigit,
							ezDecimal,
							ezSep );
				}
			}
		}

		//
		// we now have the value upon which we operate...
		//

		// if there's a minus sign on the number, then set it

		if( ezNegative )
		{
			ezNum = ezMinus + ezNum;
		}

		// a value longer than the destination buffer is rejected; a shorter
		// one is padded according to the alignment

		if( ezNum.length() > ezDataSize )
		{
			throw new ParseException( "Number too large", 0 );
		}
		else if( ezNum.length() < ezDataSize )
		{
			if( getAlignment() == 2 )
			{
				for( ; ezNum.length() < ezDataSize; )
				{
					ezNum = "                                        " + ezNum;
				}
				if( ezNum.length() > ezDataSize )
				{
					ezNum = ezNum.substring( ezNum.length() - ezDataSize );
				}
			}
			else if( getAlignment() == 0 )
			{
				for( ; ezNum.length() < ezDataSize; )
				{
					ezNum = ezNum + "                                        ";
				}
				if( ezNum.length() > ezDataSize )
				{
					ezNum = ezNum.substring( 0, ezDataSize );
				}
			}
			else
			{
				for( ; ezNum.length() < ezDataSize; )
				{
					ezNum =
						"                                        "
							+ ezNum
							+ "                                        ";
				}

				if( ezNum.length() > ezDataSize )
				{
					try
					{
						// Centering pads both sides in blocks of 40 characters, then cuts a window
						// of ezDataSize characters out of the middle.
						ezNum =
							ezNum.substring(
								(ezNum.length() / 2) - ( ezDataSize / 2 ) );
					}
					catch( Exception e )
					{
					}
					if( ezDataSize < ezNum.length() )
					{
						ezNum = ezNum.substring( 0, ezDataSize );
					}
				}
			}
		}

		return ezNum;
	}

	/**
	 * Tries each pattern for the given order in sequence and returns the first successful parse.
	 * SimpleDateFormat.parse may stop before the end of the text, so the order of the patterns
	 * decides which one wins. The patterns are strict: a date that names no real day, or a field
	 * past its range (month 26), fits none. Returns null for null data, no fitting pattern or an
	 * unknown order. A null locale falls back to Locale.US.
	 */
	private static Date parseDate( Locale ezLocale, String ezData, int ezOrder )
	{
		if( ezData == null )
		{
			return null;
		}

		// default to the US locale

		if( ezLocale == null )
		{
			ezLocale = Locale.US;
		}

		Date ezDate = null;
		int i = 0;
		SimpleDateFormat ezFormat = null;
		if( ezOrder == 0 )
		{
			for( ; i < MDYPattern.length; i++ )
			{
				try
				{
					// One formatter is reused across attempts, and applyPattern swaps in the next
					// pattern.
					if( ezFormat == null )
					{
						ezFormat = new SimpleDateFormat( MDYPattern[i], ezLocale );
						ezFormat.setLenient( false );
					}
					else
					{
						ezFormat.applyPattern( MDYPattern[i] );
					}
					ezDate = ezFormat.parse( ezData );
					return ezDate;
				}
				catch( Exception e )
				{
					// try the next pattern
				}
			}
			return null;
		}

		// test date to see if it matches one of the common formats

		else if( ezOrder == 1 )
		{
			for( ; i < DMYPattern.length; i++ )
			{
				try
				{
					if( ezFormat == null )
					{
						ezFormat = new SimpleDateFormat( DMYPattern[i], ezLocale );
						ezFormat.setLenient( false );
					}
					else
					{
						ezFormat.applyPattern( DMYPattern[i] );
					}
					ezDate = ezFormat.parse( ezData );
					return ezDate;
				}
				catch( Exception e )
				{
					// try the next pattern
				}
			}
			return null;
		}

		// test date to see if it matches one of the common formats

		else if( ezOrder == 2 )
		{
			for( ; i < YMDPattern.length; i++ )
			{
				try
				{
					if( ezFormat == null )
					{
						ezFormat = new SimpleDateFormat( YMDPattern[i], ezLocale );
						ezFormat.setLenient( false );
					}
					else
					{
						ezFormat.applyPattern( YMDPattern[i] );
					}
					ezDate = ezFormat.parse( ezData );
					return ezDate;
				}
				catch( Exception e )
				{
					// try the next pattern
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns a date as a formatted string, based on the input data
	 * value, or null if the value is not a date.
	 */

	private static String parseDateString(
		Locale ezLocale,
		String ezDate,
		int ezSize,
		int ezFormat )
	{
		Date ezLongDate = parseDate( ezLocale, ezDate, ezFormat );
		if( ezLongDate == null )
		{
			return null;
		}
		Calendar ezCalendar = Calendar.getInstance();
		ezCalendar.setTime( ezLongDate );
		// Calendar months are zero-based
		int ezMonth = ezCalendar.get( Calendar.MONTH ) + 1;
		int ezDay = ezCalendar.get( Calendar.DATE );
		int ezYear = ezCalendar.get( Calendar.YEAR );
		// 0x30 is the character '0', so each digit value maps to an ASCII digit.
		char month1 = (char)((ezMonth / 10) + 0x30);
		char month2 = (char)((ezMonth % 10) + 0x30);
		char day1 = (char)((ezDay / 10) + 0x30);
		char day2 = (char)((ezDay % 10) + 0x30);
		char year1, year2, year3, year4;
		// A parsed year below 100 is placed in the 1900s.
		if( ezYear < 100 )
		{
			ezYear += 1900;
		}
		year4 = (char)((ezYear % 10) + 0x30);
		ezYear /= 10;
		year3 = (char)((ezYear % 10) + 0x30);
		ezYear /= 10;
		year2 = (char)((ezYear % 10) + 0x30);
		// The thousands digit is taken modulo 10, so only the last four digits of the year are
		// kept.
		year1 = (char)((ezYear / 10 % 10) + 0x30);
		String monthString = "" + month1 + month2;
		String dayString = "" + day1 + day2;
		String yearString;
		if( ezSize < 10 )
		{
			yearString = "" + year3 + year4;
		}
		else
		{
			yearString = "" + year1 + year2 + year3 + year4;
		}
		if( ezSize >= 8 )
		{
			if( ezFormat == 0 )
			{
				return monthString + "/" + dayString + "/" + yearString;
			}
			else if( ezFormat == 1 )
			{
				return dayString + "/" + monthString + "/" + yearString;
			}
			else if( ezFormat == 2 )
			{
				return yearString + "/" + monthString + "/" + dayString;
			}
		}
		else
		{
			if( ezFormat == 0 )
			{
				return monthString + dayString + yearString;
			}
			else if( ezFormat == 1 )
			{
				return dayString + monthString + yearString;
			}
			else if( ezFormat == 2 )
			{
				return yearString + monthString + dayString;
			}
		}
		// Reached only for an order code other than 0, 1 or 2.
		return "";
	}

	/**
	 * Model methods that must be implemented.
	 */

	@Override
	public abstract String getName();

	@Override
	public abstract int getFieldOrder();

	@Override
	public abstract int getScreenOrder();

	@Override
	public abstract int getDataBufferPosition();

	@Override
	public abstract int getDataBufferLength();
}
