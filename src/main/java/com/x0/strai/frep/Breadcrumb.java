/*
 * Holds a label with start and end offsets, and offers static helpers that take the newest entry
 * off a deque and merge the labels of a list into one string.
 */
package com.x0.strai.frep;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** A breadcrumb entry, consisting of a label and two offsets. */
public class Breadcrumb {
  String label = "";
  int startOffset = 0;
  int endOffset = 0;
  
  Breadcrumb( String inLabel, int start, int end )
  {
    label = inLabel;
    startOffset = start;
    endOffset = end;
  }
  public static Breadcrumb popLast( Deque<Breadcrumb> items )
  {
    // A null deque yields null, the same result pollLast gives when the deque is empty.
    if( null==items ){ return null; }
    return items.pollLast();
  }
  /** Join a list of labels */
  public static String joinLabels( List<Breadcrumb> items )
  {
    if( null==items || items.size()<=0 ){ return ""; }
    ArrayList<String> text = new ArrayList<String>();
    for( int i=0; i<items.size(); ++i )
    {
      final Breadcrumb item = items.get( i );
      // Null entries are skipped, so they add no label to the joined text.
      if( null==item ){ continue; }
      text.add( item.label );
    }
    return AndroidUtils.join( text, " - " );
  }
  /** Formatted as "label,start,end" */
  @Override public String toString()
  {
    return label + "," + startOffset + "," + endOffset;
  }
}
