/*
 * Holds one sequence entry: a record (type 4 or less), a section (type 8) or a loop marker (512
 * begin, 1024 end). Fields are filled from a database cursor or copied from another event, and the
 * type and flag bits then choose the title, icon and description resources. A section-type event
 * with a section attached takes these from ControlDb.Control helpers keyed on the section's type.
 * Events sort by number.
 */
package com.x0.strai.frep;

import android.database.Cursor;

/**
 * Comparable is raw, so compareTo casts and throws ClassCastException when given anything but a
 * SequenceEvent.
 */
public class SequenceEvent implements Comparable
{
	public long id;
	public long linkId;
	public long sourceId;
	public int type;
	public int number;
	public int offset;
	public String text;
	public int state;
	public int variant; // 1 selects the section icons, otherwise the loop icons.
	public int flags;

	public RecordTable.Record outline;
	public ImageStore.Entry tag;

	/**
	 * Runtime counter only: loadFromCursor never sets it and the copy constructor leaves it at 0.
	 */
	protected int passCount;

	public SequenceEvent(final int itype, final ControlDb.Control isection) {
		resetDefaults();
		type = itype;
		section = isection;
	}

	public SequenceEvent() {
		resetDefaults();
	}

	// sections.
	public ControlDb.Control section;
	public void setOutline( final RecordTable.Record ioutline ) {
		outline = ioutline;
	}
	public void setSection( final ControlDb.Control isection ) {
		section = isection;
	}
	public void setTag( final ImageStore.Entry itag ) {
		tag = itag;
	}

	// Copy constructor.
	public SequenceEvent( final SequenceEvent i ) {
		// The copied event shares the section, outline and tag objects with the source rather than
		// duplicating them.
		resetDefaults();
		id = i.id;
		sourceId = i.sourceId;
		type = i.type;
		linkId = i.linkId;
		flags = i.flags;
		section = i.section;
		number = i.number;
		offset = i.offset;
		state = i.state;
		variant = i.variant;
		text = i.text;
		outline = i.outline;
		tag = i.tag;
	}

	private void resetDefaults() {
		// With variant starting at 1, a fresh loop marker shows the section icons.
		id = linkId = sourceId = -1;
		state = number = offset = type = flags = 0;
		variant = 1;
		text = "";
		outline = null;
		tag = null;
		section = null;
		passCount = 0;
	}

	public int compareNumber( final SequenceEvent other ) {
		// A null other counts as equal; otherwise number 3 against 7 gives -4, so lower numbers
		// sort first.
		if( other == null ) { return 0; }
		return( number - other.number );
	}

	@Override
	public int compareTo( final Object o )
	{
		return compareNumber( (SequenceEvent) o );
	}

	public int getTitleRes() {
		if( isSectionType() && section != null ) {
			return ControlDb.Control.typeLabelRes( section.type );
		}
		switch( type ) {
		case 0: case 1:
		case 2: case 3:
			return( R.string.s_recordtoadd );

		case 512: // Section begin
			return( R.string.s_loopsection );
		case 1024: // Section end
			return( R.string.s_loopsectionend );
		default:
		}
		return( 0 );
	}

	public int getIconRes() {
		// Used to decide image
		if( isRecord() ) {
			return -2;
		}
		if( isSectionType() && section != null ) {
			return ControlDb.Control.typeEditIcon( section.type );
		}

		switch( type ) {
		case 512: // Section begin
			if( variant == 1 ) {
				return( R.drawable.ic_edit_secstart );
			}
			return( R.drawable.ic_edit_loopstart );
		case 1024: // Section end
			if( variant == 1 ) {
				return( R.drawable.ic_edit_secend );
			}
			return( R.drawable.ic_edit_loopend );
		default:
		}
		return( -1 );
	}

	public int getDescriptionRes() {
		if( isSectionType() && section != null ) {
			return ControlDb.Control.typeDescRes( section.type );
		}
		switch( type ) {
		case 0: case 1:
		case 2: case 3:
			return( R.string.s_recordtoadd_desc );
		case 512: case 1024:
			return( R.string.s_loopsection_desc );
		default:
		}
		return( 0 );
	}

	public boolean isRecord() {
		// Type 4 counts as a record here, yet the title and description switches return 0 for it.
		return( type <= 4 );
	}
	public boolean isLoopMarker() {
		return( type == 512 || type == 1024 );
	}
	public boolean isSectionType() {
		return( type == 8 );
	}
	public boolean isBasic() {
		return( type == 1 || type == 0 );
	}
	public boolean isBasicFlagged() {
		if( !isBasic() ) { return false; }
		// The 0x01000000 bit is only read for types 0 and 1.
		return( (flags & 0x01000000) == 0x01000000 );
	}
	public boolean isLocked() {
		if( !isSectionType() ) { return false; }
		return( (flags & 1) == 1 );
	}
	public void setMarked( final boolean bMarked ) {
		if( bMarked ) { flags |= 0x02000000; }
		else { flags &= ( 0x02000000 ^ 0xFFFFFFFF ); }
	}
	public boolean isMarked() {
		return( (flags & 0x02000000) == 0x02000000 );
	}
	public void setAllowed( final boolean bAllow ) {
		// The bit is stored inverted: set means not allowed, so flags of 0 read as allowed.
		if( !bAllow ) { flags |= 0x04000000; }
		else { flags &= ( 0x04000000 ^ 0xFFFFFFFF ); }
	}
	public boolean isAllowed() {
		return( (flags & 0x04000000) != 0x04000000 );
	}

	public void resetPassCount() { passCount = 0; }
	public void incrementPassCount() { ++passCount; }
	public int getPassCount() { return passCount; }

	public static int getOkIcon( final int iStateOfMenu ) {
		switch( iStateOfMenu ) {
		// States outside -3 to 1 fall to the "To" icon, as 1 does; -3 uses the same icon for OK
		// and NG.
		case -3: // Return
			return( R.drawable.okng_return );
		case -1: // Abort
			return( R.drawable.ok_abort );
		case -2: // STOP
			return( R.drawable.ok_stop );
		case 0: // Next
			return( R.drawable.ok_next );
		case 1: // To
		default:
			return( R.drawable.ok_to );
		}
	}
	public static int getNgIcon( final int iStateOfMenu ) {
		switch( iStateOfMenu ) {
		case -3: // Return
			return( R.drawable.okng_return );
		case -1: // Abort
			return( R.drawable.ng_abort );
		case -2: // Stop
			return( R.drawable.ng_stop );
		case 0: // Next
			return( R.drawable.ng_next );
		case 1: // To
		default:
			return( R.drawable.ng_to );
		}
	}

	public boolean isActive() {
		// Bit 2 marks a section active, just as bit 1 marks it locked; both are ignored for other
		// types.
		return( isSectionType() && ( flags & 2 ) == 2 );
	}

	@Override
	public String toString() {
		return( "SE(id:"+id+",num:"+number+")"+text );
	}

	public boolean loadFromCursor( final Cursor cursor, final int[] indexes )
	{
		// indexes must hold at least ten column positions in the order read here; passCount,
		// section, outline and tag are left unchanged.
		if( cursor == null ) { return false; }
		id = cursor.getLong( indexes[0] );
		sourceId = cursor.getLong( indexes[1] );
		type = cursor.getInt( indexes[2] );
		number = cursor.getInt( indexes[3] );
		linkId = cursor.getLong( indexes[4] );
		text = cursor.getString( indexes[5] );
		variant = cursor.getInt( indexes[6] );
		offset = cursor.getInt( indexes[7] );
		state = cursor.getInt( indexes[8] );
		flags = cursor.getInt( indexes[9] );
		return true;
	}

	public String getFirstToken() {
		// Example: "  go fast " trims to "go fast"; the loop stops at the space at index 2,
		// returning "go". Any char at or below a space ends the token.
		final String tokenSrc = text.trim();
		if( tokenSrc == null || tokenSrc.length() <= 0 ) { return null; }
		final int tokenSrcLen = tokenSrc.length();
		int ii = 0;
		for( ; ii < tokenSrcLen; ++ii ) {
			if( tokenSrc.charAt(ii) > ' ' ) { continue; } // Not whitespace or control
			break; // ii is break position!
		}
		if( ii <= 0 ) { return null; }

		return( tokenSrc.substring( 0, ii ) );// End is exclusive.
	}

	public int getDuration() {
		if( isSectionType() ) {
			// A section-type event with no section attached falls through to 0, as every other
			// type does.
			if( section != null ) { return ControlDb.Control.typeIcon( section.type, section.flag ); }
		}
		return 0;
	}

};
