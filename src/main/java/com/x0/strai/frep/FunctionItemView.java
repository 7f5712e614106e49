/*
 * Renders one Route as a row in an editable list and passes the user's actions on to a
 * BaseEditActivity host. The host first calls setActionListener and setData, which only store
 * values, and then setItem, which stores the icon and title and redraws. refreshView picks the
 * background and indent padding, builds two text lines from the primary action's type or the first
 * segment's type, adds timing text from buildTimingText, and finally calls updateIcons.
 * onFinishInflate binds the child views and registers this object as click, long-click and checked
 * listener; refreshView does nothing until that binding has found the checkbox. Clicks are
 * debounced and lead to editing, trace or animation, check toggling or skip toggling; check state
 * is mirrored to the adapter through setItemChecked.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class FunctionItemView extends RelativeLayout
                              implements View.OnClickListener,
                                         View.OnLongClickListener,
                                         Checkable,
                                         CompoundButton.OnCheckedChangeListener {

    /**
     * Returns either a resource id or an inline color value, and returns fbk when the theme lacks
     * the attribute or it resolves to some other kind of value. Callers cannot tell which kind
     * came back, so refreshView tries the result as a color state list first and falls back to
     * using it as a raw color.
     */
    private int resolveAttrValue(int attrId,int fbk){
        TypedValue tv=new TypedValue();
        if(!getContext().getTheme().resolveAttribute(attrId,tv,true))return fbk;
        if(tv.resourceId!=0)return tv.resourceId;
        switch(tv.type){
        case TypedValue.TYPE_INT_COLOR_ARGB4:
        case TypedValue.TYPE_INT_COLOR_ARGB8:
        case TypedValue.TYPE_INT_COLOR_RGB4:
        case TypedValue.TYPE_INT_COLOR_RGB8:    return tv.data;
        default:                                return fbk;
        }
    }

    private Button orderButton, fidButton;
    private TextView iconCountText, appNameText, secondsText;
    private TextView successCountText, failCountText, summaryText;
    private ImageView iconView, successIconView, failIconView, orderMarkView;
    private ImageButton iconButton;
    private BaseEditActivity.FunctionAdapter adapter = null;
    private CheckBox checkBox;
    private BaseEditActivity listener = null;
    private Drawable icon;
    private CharSequence title;
    private LinearLayout fidLayout, checkLayout;
    /**
     * Indent step and cap, overwritten by setActionListener; refreshView multiplies them to get
     * the row's left padding.
     */
    private int indentWidth = 12;
    private int maxIndent = 4;
    private boolean iconRotatable = false;
    private boolean dragging = false;
    private boolean marked = false;
    private boolean chooseMode = false;
    private long lastClickTime = 0;//Prevent rapid fire double click
    /**
     * Converted by AndroidUtils.rotationToDegrees and applied negated, so a rotatable custom icon
     * turns opposite to the display rotation.
     */
    private int displayRotation = 0;
    /**
     * The Route shown by this row. Most methods return early when it is null, but applyState and
     * onClick dereference it directly, so setData must have supplied one before they run.
     */
    private Route functionUnit = null;
    /**
     * Only passed through to showEditDialog.
     */
    private Route relatedUnit = null;
    private int depth = 0;

    public FunctionItemView(Context context){
        this(context, null);
    }

    public FunctionItemView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public FunctionItemView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    /**
     * The null branch yields an empty string, so callers can concatenate results without null
     * checks.
     */
    private String getStringRes(int id){
        CharSequence res = getResources().getText(id);
        return (res != null)? res.toString() : "";
    }

    /**
     * Gathers the content of every element whose section type is 18, passed through
     * RuleEngine.stripAndPrefix, one note per line, and then folds the lines into one with
     * limitLines. Returns null for a null route and "" for an empty one.
     */
    private static String buildNoteText(Route unit,int limit){
        if(unit==null)return null;
        int s=unit.size();
        if(s<=0)return "";
        StringBuilder builder=new StringBuilder();
        for(int i=0;i<s;i++){
            SequenceEvent fi=unit.elementAt(i);
            // Null elements and elements without a section are skipped rather than ending the
            // scan.
            if(fi==null || fi.section==null)continue;
            if(fi.section.type!=18)continue;
            String note=RuleEngine.stripAndPrefix(fi.section.content);
            builder.append(note);
            // A newline is added only after a non-empty note that lacks one, so empty notes add
            // nothing and notes ending in a newline are not given a second one.
            if(note.length()<=0 || note.endsWith("\n"))continue;
            builder.append('\n');
        }
        return limitLines(builder.toString(),limit);
    }

    /**
     * Trims the text, cuts it at the first newline and marks the cut with "..": "abc\ndef" becomes
     * "abc..". A null input stays null, which joinWithOr treats as absent.
     */
    private static String firstLineOf(String text){
        if(text==null)return null;
        text=text.trim();
        int semicolon=text.indexOf('\n');
        if(semicolon>=0)text=text.substring(0,semicolon)+"..";
        return text;
    }

    //Joins lines with ", " until the scan position reaches the limit
    private static String limitLines(String text,int limit){
        // The limit is compared with the character index of each newline in the trimmed text, not
        // with a line count. Example: "ab\ncd\nef" with limit 16 gives "ab, cd, ef"; with limit 4
        // the second newline sits at index 5, which is at least 4, so the result is "ab, cd,..".
        if(text==null)return null;
        // Empty input is returned unchanged. Whitespace-only input is trimmed to "" and then
        // returned by the no-newline branch.
        if(text.length()<=0)return text;
        text=text.trim();
        int pos=text.indexOf('\n');
        // Text without a newline is returned whole, however long it is.
        if(pos<0)return text;
        StringBuilder result=new StringBuilder(text.substring(0,pos));
        while(true){
            if(pos>=limit){
                result.append(",..");
                break;
            }
            result.append(", ");
            pos++;
            int end=text.indexOf('\n',pos);
            if(end<0){
                result.append(text.substring(pos));
                break;
            }
            result.append(text.substring(pos,end));
            pos=end;
        }
        return result.toString();
    }

    /**
     * Example: ("OK", "hello..") gives "OK <or> hello..", where <or> is the s_or string. An empty
     * or null actionDesc leaves only refText, or null; a null refText leaves a trailing or-word.
     */
    private String joinWithOr(String actionDesc,CharSequence refText){
        if(actionDesc==null || actionDesc.length()<=0){
            if(refText==null)return null;
            return refText.toString();
        }
        if(refText==null)return actionDesc+" "+getResources().getText(R.string.s_or);
        return actionDesc+" "+getResources().getText(R.string.s_or)+" "+refText;
    }

    /**
     * Returns "" when there is no route, when the first segment is a loop marker with variant 1,
     * or when both lengths are zero or less. Any other loop marker gets the loop label, with "N
     * times" appended only when variant exceeds 1. Otherwise it builds a first-part label with
     * seconds followed by a total-part label with seconds.
     */
    private String buildTimingText(){
        String result="";
        if(functionUnit==null)return result;
        SequenceEvent fi=functionUnit.getFirstSegment();
        if(fi!=null && fi.isLoopMarker()){
            if(fi.variant==1)
                return result;
            result = getStringRes(R.string.s_loop);
            if(fi.variant>1)
                result += " "+fi.variant+getStringRes(R.string.s_times);
            return result;
        }else if(functionUnit.totalLength<=0 && functionUnit.firstLength<=0){
            return result;
        }
        ControlDb.Control ai=functionUnit.getPrimaryAction();
        CharSequence tag1 = null;
        CharSequence tag2 = getResources().getText(R.string.s_ctrl_playsec);
        CharSequence tag_secs = getResources().getText(R.string.s_seconds);
        CharSequence tag_sec = getResources().getText(R.string.s_secondsshort);
        // Lengths are in milliseconds. They are converted to seconds through the double's decimal
        // string and rounded half-up to one place, so a firstLength of 1250 gives "1.25" and then
        // 1.3.
        String s1=""+functionUnit.firstLength/1000.0;
        BigDecimal bd1=new BigDecimal(s1).setScale(1,BigDecimal.ROUND_HALF_UP);
        String s2=""+functionUnit.totalLength/1000.0;
        BigDecimal bd2=new BigDecimal(s2).setScale(1,BigDecimal.ROUND_HALF_UP);
        // Action types other than 0, 8 and 17 label the first length as a timeout, and type 12
        // also labels the total as an interval; types 0, 8 and 17, and a missing action, label it
        // as a wait.
        if(ai!=null && ai.type!=0
            && ai.type!=8
            && ai.type!=17){
            tag1 = getResources().getText(R.string.s_ctrl_timeout);
            if(ai.type==12)
                tag2 = getResources().getText(R.string.s_interval);
        }else{
            tag1 = getResources().getText(R.string.s_ctrl_waitsec);
        }
        StringBuilder sb=new StringBuilder(32);
        // A waitsec parameter, when present, is shown verbatim, with the rounded first length in
        // parentheses after the or-word.
        String waitsec=(ai!=null)?ai.getParam("waitsec:"):null;
        int pos=-1;
        if(functionUnit.firstLength>0 || waitsec!=null){
            sb.append(tag1);
            if(waitsec!=null){
                sb.append(waitsec).append(' ');
                if(functionUnit.firstLength>0)
                    sb.append('(').append(getResources().getText(R.string.s_or)).append(' ').append(bd1.toString()).append(')');
            }else if(functionUnit.firstLength>0){
                sb.append(bd1.toString());
            }
            // Records where the first part ends, so that its unit can be inserted once the full
            // length of the string is known.
            pos=sb.length();
        }
        if(functionUnit.totalLength>0){
            if(sb.length()>0)sb.append(' ');
            sb.append(tag2).append(bd2.toString());
            // Unit wording depends on the running length. If the string is 18 characters after the
            // total part, the total gets the short unit (18 > 16) but the first part gets the long
            // one (18 is not above 19).
            if(sb.length()>16)sb.append(tag_sec);
            else sb.append(tag_secs);
        }
        if(pos>0){
            if(sb.length()>19)sb.insert(pos,tag_sec);
            else sb.insert(pos,tag_secs);
        }
        result=sb.toString();
        return result;
    }

    /**
     * The title stored here replaces text lines for several action types and is passed to the edit
     * dialog.
     */
    public void setItem(Drawable icon, CharSequence title, boolean rotate) {
        this.icon = icon;
        this.title = title;
        iconRotatable = rotate;
        refreshView();
    }

    /**
     * Does not redraw; the new indent values apply on the next refreshView.
     */
    public void setActionListener(BaseEditActivity list,int indentLength,int maxIndentCount){
        listener=list;
        indentWidth=indentLength;
        maxIndent=maxIndentCount;
    }

    /**
     * Only stores the values; nothing changes on screen until refreshView runs, for example
     * through setItem.
     */
    public void setData(Route fu,int indentCount,boolean markFlag){
        functionUnit=fu;
        depth=indentCount;
        marked=markFlag;
    }

    /**
     * Stores both flags on the route and redraws. When the row goes from skipped to not skipped,
     * it reports the route to the listener through addSelected.
     */
    public void applyState(boolean bookmark,boolean skip){
        boolean oldskip=functionUnit.isHighlighted();
        functionUnit.setAnchored(bookmark);
        functionUnit.setHighlighted(skip);
        refreshView();
        if(listener!=null){
            if(oldskip && !skip)
                listener.addSelected(functionUnit);
        }
    }

    public boolean isMarked(){
        return marked;
    }

    /**
     * Chooses the main icon image, the small overlay icon and its background, and the success and
     * fail icons. It starts from the route's start and end codes and the first segment's values,
     * then adjusts them for loop markers and for each action type. It runs at the end of
     * refreshView and needs the views bound in onFinishInflate.
     */
    protected void updateIcons(){
        // A later setImageResource call with a positive id replaces this custom icon.
        if(icon!=null){
            iconButton.setImageDrawable(icon);
        }
        if(functionUnit==null)return;

        int iconImgResId, iv1ResId, iv1bgResId;
        int startCode,endCode;
        startCode=functionUnit.getStartCode();
        endCode=functionUnit.getEndCode();
        SequenceEvent fi=functionUnit.getFirstSegment();
        if(fi!=null){
            iconImgResId=fi.getIconRes();
            iv1ResId=fi.getDuration();
            // Loop markers are never rotated and show no success or fail icon. For variant 0 or
            // less, type 512 shows the infinite icon in the overlay and type 1024 shows it in the
            // fail slot; a paused route shows a folded icon chosen by variant.
            if(fi.isLoopMarker()){
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                    iconButton.setRotation(0);
                }
                startCode=0;
                endCode=0;
                if(fi.variant<=0){
                    if(fi.type==512){
                        iv1ResId=R.drawable.loop_infinite;
                    }else if(fi.type==1024){
                        endCode=R.drawable.loop_infinite;
                    }
                }
                if(functionUnit.isPaused()){
                    iconImgResId=(fi.variant==1)?R.drawable.ic_edit_secfold:R.drawable.ic_edit_loopfold;
                }
            }else{
                ControlDb.Control ai=functionUnit.getPrimaryAction();
                if(ai!=null){
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                        // Only a custom icon flagged rotatable is counter-rotated; every other
                        // case resets the rotation to 0, so a recycled row keeps no earlier
                        // rotation.
                        if(icon!=null && iconRotatable){
                            iconButton.setRotation(-AndroidUtils.rotationToDegrees(displayRotation));
                        }else{
                            iconButton.setRotation(0);
                        }
                    }
                    switch(ai.type){
                    case 0:
                        // With more than one element, a play overlay is shown and -2 is used as
                        // the icon id, meaning the custom icon stays or the default app icon is
                        // used. A locked segment replaces the overlay with the wait icon.
                        if(functionUnit.size()>1){
                            iv1ResId = R.drawable.ic_play;
                            iconImgResId = -2;
                        }
                        if(fi.isLocked()){
                            iv1ResId = R.drawable.ic_edit_wait;
                        }
                        endCode=0;
                        break;
                    case 1:
                        if(fi.isLocked())
                            iv1ResId = R.drawable.ic_edit_wait;
                        break;
                    case 5:
                        endCode=0;
                        break;
                    case 12:
                        // Setting 0 keeps the custom icon set above from being replaced by the
                        // segment's icon resource.
                        if(icon!=null)
                            iconImgResId=0;
                        if(endCode==R.drawable.ng_next)
                            endCode=0;
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 14:
                    case 17:
                        // For type 12 and these types, an ng_next fail icon is hidden while any
                        // other fail icon stays.
                        if(endCode==R.drawable.ng_next)
                            endCode=0;
                        break;
                    default:
                        break;
                    }
                }
            }
            // Locked segments get a themed background behind the overlay icon; every other case
            // clears it with 0.
            if(fi.isLocked()){
                iv1bgResId = resolveAttrValue(
                    R.attr.background_llmanual,R.drawable.sel_flatblack_round);
            }else{
                iv1bgResId = 0;
            }
        }else{
            iconImgResId=0;
            iv1ResId = 0;
            iv1bgResId = 0;
        }

        // An id of -2 with no custom icon falls back to the system default app icon; 0 and other
        // values leave the current image in place.
        if(iconImgResId>0){
            iconButton.setImageResource(iconImgResId);
        }else if(iconImgResId==-2 && icon==null){
            iconButton.setImageResource(android.R.drawable.sym_def_app_icon);
        }

        // The ok_next start icon is never shown.
        if(startCode==R.drawable.ok_next)startCode=0;

        // Passing 0 clears the slot, so a row reused for another route does not keep stale icons.
        iconView.setBackgroundResource(iv1bgResId);
        iconView.setImageResource(iv1ResId);

        successIconView.setImageResource(startCode);
        failIconView.setImageResource(endCode);

        // Counts come from the route's startCode and endCode fields, not from getStartCode, and
        // are shown only when positive.
        iconCountText.setText("");
        if(functionUnit.startCode>0)
            successCountText.setText(""+functionUnit.startCode);
        else
            successCountText.setText("");
        if(functionUnit.endCode>0)
            failCountText.setText(""+functionUnit.endCode);
        else
            failCountText.setText("");
    }

    public void refreshView(){
        // The checkbox is bound in onFinishInflate, so this check keeps setItem calls made before
        // inflation from touching unbound views.
        if(checkBox==null)return;
        String line1="";
        CharSequence line2="";
        int summaryBg=0;
        int bgResId=0;
        int btResId=resolveAttrValue(R.attr.background_widget3,R.drawable.sel_green_round);
        int txResId=resolveAttrValue(R.attr.textcolor_widget3,0xff222222);
        int pl=0;

        // Dragging takes precedence over the skipped background, which takes precedence over the
        // normal selector.
        if(dragging){
            bgResId=R.drawable.dark_header;
        }else if(functionUnit!=null && functionUnit.isHighlighted()){
            bgResId=R.drawable.bgskip;
        }else{
            bgResId=R.drawable.list_selector_background;
        }
        setBackgroundResource(bgResId);
        // With indentWidth 12 and maxIndent 4, a depth of 2 gives 24 px of left padding and a
        // depth of 6 is capped at 48.
        if(depth<=0)pl=0;
        else if(depth<maxIndent)pl=depth*indentWidth;
        else pl=indentWidth*maxIndent;
        setPadding(pl,getPaddingTop(),getPaddingRight(),getPaddingBottom());
        // Without a route only the background and padding are updated, and the text views keep
        // their previous contents.
        if(functionUnit==null)return;

        SequenceEvent fi=functionUnit.getFirstSegment();

        if(fi!=null){
            // Section segments take their text from the primary action's type; other segments of
            // type 1024 or 512 show a range line built from the route's codes and index.
            if(fi.isSectionType()){
                ControlDb.Control pai=functionUnit.getPrimaryAction();
                if(pai!=null){
                    switch(pai.type){
                    case 0:
                        // A single-element type-0 route only sets the wait image and leaves both
                        // lines empty, so the route text fills line1 further down.
                        if(functionUnit.size()==1){
                            iconButton.setImageResource(R.drawable.ic_edit_wait);
                            break;
                        }
                        CharSequence alias=title;
                        if(alias==null)alias="";
                        line2=alias;
                        btResId=resolveAttrValue(R.attr.background_mainrec,R.drawable.sel_grey_round);
                        txResId=resolveAttrValue(R.attr.textcolor_main,0xff222222);
                        break;
                    // The flag 64, 8 and 1 wordings are concatenated in that order. The second
                    // line is chosen by checking flag 6 first, then 2, then 4.
                    case 1:
                        if(pai.hasFlag(64))
                            line1=getStringRes((pai.getImageRect()!=null)?
                                R.string.s_searcharea:R.string.s_searchimage);
                        if(pai.hasFlag(8)){
                            // The with-offset wording is used only when the parsed offset rect has
                            // both left and top.
                            Instruction.Bounds b=Instruction.parseRect(pai.getOffsetRect());
                            if(b!=null && b.left!=null && b.top!=null)
                                line1+=getStringRes(R.string.s_tapscreenshotwithoffset);
                            else
                                line1+=getStringRes(R.string.s_tapscreenshot);
                        }
                        if(pai.hasFlag(1))
                            line1+=getStringRes(R.string.s_takescreenshot);
                        if(pai.hasFlag(6))
                            line2=getStringRes(R.string.s_nextskipsuccessfail);
                        else if(pai.hasFlag(2))
                            line2=getStringRes(R.string.s_nextskipsuccess);
                        else if(pai.hasFlag(4))
                            line2=getStringRes(R.string.s_nextskipfail);
                        break;
                    case 2:
                        // Bit 1 selects package scope instead of class scope.
                        line1=getStringRes(((pai.flag&1)==0)?
                            R.string.s_scopecls:R.string.s_scopepkg);
                        line2=(title!=null)?title:"";
                        break;
                    case 3:
                        line1=pai.orientationLabel(getResources());
                        break;
                    case 5:
                        // Bit 1 selects clear-top instead of clear-task. line2 puts a non-empty
                        // strReserved plus " - " in front of the title, or in front of the class
                        // name when no title was given.
                        if((pai.flag&1)==0x01)
                            line1=getStringRes(R.string.s_launchcleartop);
                        else
                            line1=getStringRes(R.string.s_launchcleartask);

                        String extra="";
                        if(pai.strReserved!=null && pai.strReserved.length()>0)
                            extra=pai.strReserved+" - ";
                        if(title!=null)	line2=extra+title.toString();
                        else line2=extra+pai.cls;
                        break;
                    case 13:
                        line1=getStringRes(R.string.s_finishapp);
                        if(pai.hasFlag(1)){
                            line1 += " [";
                            line1 += getStringRes(R.string.s_edit_forcestop);
                            line1 += "]";
                        }

                        if(title!=null)	line2=title.toString();
                        else line2=""+pai.cls;
                        break;
                    case 9:
                        line1=getStringRes(R.string.s_screenshot);
                        // Flag 1 shows the no-file text, flag 4 shows the raw content, and
                        // otherwise the content is followed by a description suffix.
                        if(pai.hasFlag(1))
                            line2=getStringRes(R.string.s_screenshot_nofile);
                        else if(pai.hasFlag(4))
                            line2=pai.content;
                        else
                            line2=pai.content+getStringRes(R.string.s_edit_screenshot_desc2);
                        break;
                    case 7:
                        line1=getStringRes(R.string.s_inputkey);
                        line2=pai.content;
                        break;
                    case 12:{
                        // pos starts with the result-position label when flag 256 is set; the low
                        // byte of the flag picks the gesture label, and any unlisted value falls
                        // back to single tap.
                        String pos=(pai.hasFlag(256))
                            ?getStringRes(R.string.s_inputtouch_resultpos):"";
                        switch(pai.flag&0xff){
                        case 2:
                            line1=getStringRes(R.string.s_touchlongtap);
                            break;
                        case 3:
                            line1=getStringRes(R.string.s_touchdoubletap);
                            break;
                        case 4:
                            line1=getStringRes(R.string.s_touchswipe);
                            break;
                        case 8:
                            line1=getStringRes(R.string.s_touchdrag);
                            break;
                        default:
                            line1=getStringRes(R.string.s_touchsingletap);
                            break;
                        }
                        // When the content parses as a rect, its left and top give the start
                        // point, and right and bottom are appended for flag 4 or 8. For example,
                        // 10, 20, 30, 40 with flag 4 gives "(10,20)→(30,40)"; flag 8 with a
                        // non-empty coords parameter also puts "→.." between the points. Other
                        // content shows from and to, plus the content as an end point under flag
                        // 4.
                        if(Instruction.typeOf(pai.content)==2){
                            Instruction.Bounds b=Instruction.parseRect(pai.content);
                            if(b!=null)
                            {
                                pos+="("+b.left+","+b.top+")";
                                if(pai.hasFlag(8)){
                                    String coords=pai.getParam("coords:");
                                    if(coords!=null && coords.length()>0)
                                        pos+="\u2192..";
                                }
                                if(pai.hasFlag(4)
                                    ||
                                        pai.hasFlag(8))
                                    pos+="\u2192("+b.right+","+b.bottom+")";
                            }
                        }else{
                            pos+="("+pai.from+","+pai.to+")";
                            if(pai.hasFlag(4)){
                                if(pai.content!=null)
                                    pos+="\u2192("+pai.content+")";
                            }
                        }
                        line2=pos;
                        }break;
                    case 11:
                    case 6://Direct input
                        // Type 6 uses the text-input label and type 11 the clipboard label. With
                        // reftext "OK" and content "hello\nworld", line2 is "OK <or> hello..".
                        line1=getStringRes((pai.type==6)?
                            R.string.s_inputtext:R.string.s_clipboard);
                        final String firstLine = firstLineOf(pai.content);
                        line2=joinWithOr(pai.getParam("reftext:"),firstLine);
                        break;
                    case 14:
                    case 16:
                    case 18:
                    case 15:{
                        // Type 18 appends the switch description and lists the notes from its
                        // elements; types 14, 15 and 16 fold the stripped content into one line,
                        // with a limit of 16.
                        if(pai.type==16)
                            line1=getStringRes(R.string.s_variableif);
                        else if(pai.type==18){
                            line1=getStringRes(R.string.s_variableswitch);
                            if(functionUnit.text!=null && functionUnit.text.length()>=0){
                                line1+=" "+Route.describeSwitches(functionUnit,getResources());
                            }
                        }
                        else
                            line1=getStringRes(pai.type==15?
                                R.string.s_variablefn:R.string.s_variable);
                        if(pai.type==18){
                            line2=buildNoteText(functionUnit,16);
                        }else
                            line2=limitLines(RuleEngine.stripAndPrefix(pai.content),16);
                        }break;
                    case 10:
                        line1=getStringRes(R.string.s_vibrate);
                        // The low four bits of the flag plus one give the displayed number, so a
                        // flag of 0 shows type 1.
                        line2=getStringRes(R.string.s_edit_vibratetype)+" "+((pai.flag&0xf)+1);
                        break;
                    case 8:
                    case 17:
                        line1=getStringRes(R.string.s_procedure);
                        String tag=pai.content;
                        // Procedure types switch the button to the widget5 theme colors, and line2
                        // shows the raw content.
                        btResId=resolveAttrValue(R.attr.background_widget5,R.drawable.sel_yellow_round);
                        txResId=resolveAttrValue(R.attr.textcolor_widget5,0xff222222);
                        line2=tag;
                        break;
                    default:
                        break;
                    }
                }
            }else{
                switch(fi.type){
                case 1024:
                    // Type 1024 prints the start code followed by the 1-based index, and type 512
                    // prints them in reverse order. When the relevant code is 0 or less, the
                    // summary gets a translucent dark red background (alpha 220).
                    line1=getStringRes(R.string.s_fromto1)+functionUnit.startCode+
                        getStringRes(R.string.s_fromto2)+(functionUnit.index+1)+
                        getStringRes(R.string.s_fromto3);
                    if(functionUnit.startCode>0)summaryBg=0;
                    else summaryBg=Color.argb(220,80,0,0);
                    break;
                case 512:
                    line1=getStringRes(R.string.s_fromto1)+(functionUnit.index+1)+
                        getStringRes(R.string.s_fromto2)+functionUnit.endCode+
                        getStringRes(R.string.s_fromto3);
                    if(functionUnit.endCode>0)summaryBg=0;
                    else summaryBg=Color.argb(220,80,0,0);
                    break;
                default:
                    break;
                }
            }
        }
        // The route's own text is used only when no type-specific first line was produced.
        if((line1==null||line1.length()<=0)&&functionUnit.text!=null&&functionUnit.text.length()>0)
            line1=functionUnit.text;

        secondsText.setText(buildTimingText());
        // The bookmark prefix wins over the skipped prefix when both flags are set.
        summaryText.setText(((functionUnit.isAnchored())?
            getStringRes(R.string.s_bookmark):(functionUnit.isHighlighted()?
            getStringRes(R.string.s_skipped):""))+line1);
        summaryText.setBackgroundColor(summaryBg);
        appNameText.setText(line2);
        // The strike-through bit is set or cleared with bit operations, so the button's other
        // paint flags are kept.
        pl=orderButton.getPaintFlags();
        if(functionUnit.isHighlighted()){
            orderButton.setPaintFlags(pl|Paint.STRIKE_THRU_TEXT_FLAG);
            secondsText.setEnabled(false);
            summaryText.setEnabled(false);
            appNameText.setEnabled(false);
        }else{
            orderButton.setPaintFlags(pl&(~Paint.STRIKE_THRU_TEXT_FLAG));
            secondsText.setEnabled(true);
            summaryText.setEnabled(true);
            appNameText.setEnabled(true);
        }
        // Paused routes show the fold label instead of the 1-based index.
        if(functionUnit.isPaused()){
            orderButton.setText(R.string.s_section_fold);
        }else
            orderButton.setText(""+(functionUnit.index+1)+".");
        if(orderMarkView!=null){
            orderMarkView.setImageResource(functionUnit.isReversed()?
                R.drawable.warnmark : 0);
        }
        if(functionUnit.isAnchored()){
            orderButton.setBackgroundResource(R.drawable.ori_90);
            orderButton.setTextAppearance(getContext(),R.style.TextAppearanceLarge_Black);
        }else{
            orderButton.setBackgroundResource(R.drawable.transparent);
            orderButton.setTextAppearance(getContext(),R.style.TextAppearanceLarge_Base);
        }
        fidButton.setBackgroundResource(btResId);
        // txResId may be a color resource id or a raw color from resolveAttrValue's fallback.
        // getColorStateList throws NotFoundException for a raw value, and the catch then applies
        // it as a plain color.
        try{
            fidButton.setTextColor(getResources().getColorStateList(txResId));
        }catch(Resources.NotFoundException e){
            fidButton.setTextColor(txResId);
        }
        fidButton.setText(functionUnit.title);

        // Icons are set last, after the text and colors.
        updateIcons();
        return;
    }

    /**
     * Loop markers are handed to the listener's toggleSection. Other rows cycle between normal and
     * skipped, and a bookmarked row goes back to normal, so these toggles never set the bookmark
     * and skip flags together.
     */
    public void toggleSkipState(){
        if(functionUnit==null)return;
        SequenceEvent fi=functionUnit.getFirstSegment();

        if(fi!=null && fi.isLoopMarker()){
            if(listener!=null){
                listener.toggleSection(functionUnit);
            }
        }else if(functionUnit.isAnchored() || functionUnit.isHighlighted()){
            applyState(false,false);
        }else{
            applyState(false,true);
        }
    }
    /**
     * Bookmarking always clears skip; when a skipped row is bookmarked, applyState reports it
     * through addSelected.
     */
    public void toggleBookmark(){
        if(functionUnit==null)return;
        if(functionUnit.isAnchored()){
            applyState(false,false);
        }else{
            applyState(true,false);
        }
    }
    public void openEditor(){
        if(functionUnit!=null&&listener!=null){
            // Falls back to the route's own title, whereas onClick passes null when no title was
            // set.
            String tx=title!=null?title.toString():functionUnit.title;
            listener.showEditDialog(functionUnit,
                relatedUnit,icon,tx,false);
        }
    }
    public Route getFunctionUnit(){
        return functionUnit;
    }

    @Override
    public boolean isChecked(){
        return checkBox.isChecked();
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean checked){
        if(chooseMode){
            performClick();
        }else{
            setChecked(checked);
        }
    }

    @Override
    public void onClick(View v){
        // Clicks within 500 ms of the last accepted click are dropped, and only accepted clicks
        // move the timestamp: with clicks at 1000, 1300 and 1600 ms, the second is ignored and the
        // third is accepted (600 ms after 1000).
        long curTime=System.currentTimeMillis();
        if(curTime-lastClickTime<500)return;
        lastClickTime=curTime;
        if(chooseMode){
            // In choose mode any sub-view click is turned into a click on the whole row.
            performClick();
            return;
        }
        ControlDb.Control pai=functionUnit.getPrimaryAction();
        boolean performEdit=false;
        SequenceEvent fi=functionUnit.getFirstSegment();
        // The icon opens the trace editor when the route has a special segment. Otherwise it plays
        // the animation when there is an image (a positive action image id, a tagged first
        // segment, or any element that isRecord), and falls back to the edit dialog.
        if(v==iconButton && listener!=null){
            boolean hasImage=false;
            boolean hasTrace=false;
            if(pai!=null&&pai.imgId>0){
                hasImage=true;
            }
            if(fi!=null&&fi.tag!=null)
                hasImage=true;
            if(functionUnit.hasSpecialSegment())
                hasTrace=true;
            if(!hasImage){
                ArrayList<SequenceEvent> items=functionUnit.getElements();
                for(int i=0;i<items.size();i++)
                if(items.get(i)!=null&&
                    items.get(i).isRecord()){
                    hasImage=true;break;
                }
            }
            if(hasTrace)
                listener.editTrace(functionUnit);
            else if(hasImage)
                listener.showAnimation(functionUnit);
            else performEdit=true;
        }else if(v==fidButton||v==fidLayout){
            performEdit=true;
        }else if(v==checkLayout){
            toggle();
        }else if(v==orderButton){
            toggleSkipState();
        }
        if(performEdit && listener!=null){
            listener.showEditDialog(functionUnit,
            relatedUnit,icon,((title==null)?null:title.toString()),false);
        }
    }

    @Override
    protected void onFinishInflate(){
        orderButton=(Button)findViewById(R.id.button_order);
        fidButton=(Button)findViewById(R.id.button_fid);
        orderMarkView=(ImageView)findViewById(R.id.iview_ordermark);
        iconButton=(ImageButton)findViewById(R.id.ibutton_icon);
        iconView=(ImageView)findViewById(R.id.iview_icon);
        successIconView=(ImageView)findViewById(R.id.iview_success);
        failIconView=(ImageView)findViewById(R.id.iview_fail);
        iconCountText=(TextView)findViewById(R.id.tv_icon);
        successCountText=(TextView)findViewById(R.id.tv_success);
        failCountText=(TextView)findViewById(R.id.tv_fail);
        appNameText=(TextView)findViewById(R.id.text_appname);
        secondsText=(TextView)findViewById(R.id.text_seconds);
        summaryText=(TextView)findViewById(R.id.text_summary);
        checkBox=(CheckBox)findViewById(R.id.chk_function);
        checkLayout=(LinearLayout)findViewById(R.id.ll_check);
        if(checkBox!=null){
            checkBox.setOnCheckedChangeListener(this);
        }

        fidLayout=(LinearLayout)findViewById(R.id.ll_fid);
        orderButton.setOnClickListener(this);
        orderButton.setOnLongClickListener(this);
        fidButton.setOnClickListener(this);
        fidLayout.setOnClickListener(this);
        iconButton.setOnClickListener(this);
        if(checkLayout!=null){
            checkLayout.setOnClickListener(this);
        }
        refreshView();
        super.onFinishInflate();
    }

    @Override
    public boolean onLongClick(View v){
        // Only the order button handles a long click; returning true stops the normal click from
        // following.
        if(v==orderButton){
            toggleBookmark();
            return true;
        }
        return false;
    }

    /**
     * The adapter is told of every check change through setItemChecked.
     */
    public void setAdapter(BaseEditActivity.FunctionAdapter ada){
        adapter=ada;
    }

    @Override
    public void setChecked(boolean checked) {
        // The adapter is told even when the layout has no checkbox.
        if(checkBox!=null){
            checkBox.setChecked(checked);
        }
        if(adapter!=null){
            adapter.setItemChecked(this,checked);
        }
    }

    /**
     * Choose mode hides the checkbox and its row area; leaving it restores only their visibility.
     */
    public void setChooseMode(boolean cho){
        chooseMode=cho;
        if(checkBox!=null){
            if(chooseMode){
                checkBox.setFocusable(false);
                checkBox.setFocusableInTouchMode(false);
                checkBox.setVisibility(View.GONE);
                checkLayout.setVisibility(View.GONE);
            }else{
                checkBox.setVisibility(View.VISIBLE);
                checkLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Takes effect the next time updateIcons runs.
     */
    public void setDisplayRotation(int ori){
        displayRotation=ori;
    }

    /**
     * Takes effect the next time refreshView runs.
     */
    public void setDragging(boolean dra){dragging=dra;}
    public void setRelatedFunctionUnit(Route fu){
        relatedUnit=fu;
    }

    /**
     * Passing false also clears focusable-in-touch-mode, which passing true does not restore. The
     * check views only have their focusability changed. Every sub-view must have been bound.
     */
    public void setSubButtonsClickable(boolean flag){
        fidButton.setFocusable(flag);
        fidButton.setClickable(flag);
        fidLayout.setFocusable(flag);
        fidLayout.setClickable(flag);
        iconButton.setFocusable(flag);
        iconButton.setClickable(flag);
        checkLayout.setFocusable(flag);
        checkBox.setFocusable(flag);
        orderButton.setFocusable(flag);
        if(!flag){
            fidButton.setFocusableInTouchMode(flag);
            fidLayout.setFocusableInTouchMode(flag);
            iconButton.setFocusableInTouchMode(flag);
            checkLayout.setFocusableInTouchMode(flag);
            checkBox.setFocusableInTouchMode(flag);
            orderButton.setFocusableInTouchMode(flag);
        }
    }

    @Override
    public void toggle() {
        // Flips the checkbox and reports its new state to the adapter.
        if(checkBox!=null){
            checkBox.toggle();
        }
        if(adapter!=null){
            adapter.setItemChecked(this,checkBox.isChecked());
        }
    }
}
