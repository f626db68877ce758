/*
 * A TextView that colours every occurrence of a substring. setSpecifiedTextsColor collects the
 * match positions and applies one colour span per match. setTextKeyword picks the substring and
 * then delegates: it uses the first <em>…</em> segment, with all tags stripped from the text, or
 * else the given keyword. If neither applies, the text is left unchanged.
 */
package com.pelrimex.sdk.etc.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelrimex.sdk.etc.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("AppCompatCustomView")
public class MyTextView extends TextView {

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTextView(Context context) {
        super(context);
    }

    /**
     * 设置字体高亮颜色
     * @param str    原来的文字
     * @param begin  需要高亮的文字
     * @param color  字体的颜色
     */
    public void setSpecifiedTextsColor(String str, String begin, int color) {
        List<Integer> indexList = new ArrayList<>();
        int length = begin.length();
        String tString = str;
        int offset = 0;
        int index;
        // Each search runs on the tail after the previous match, so matches never overlap. For
        // example, with str "aaa" and begin "aa", the first search finds index 0, and the next
        // search on tail "a" returns -1.
        do {
            index = tString.indexOf(begin);
            if (index != -1 && length == 0) {
                //空字符串没有可高亮的内容，避免死循环
                index = -1;
            }
            // index is relative to the tail, so adding offset maps it back to str. The next tail
            // then starts just after this match.
            if (index != -1) {
                //换算成在整体字符串中的位置
                index += offset;
                indexList.add(index);
                //从已经找到的字符之后继续查找
                offset = index + length;
                tString = str.substring(offset);
            }
        } while (index != -1);

        SpannableStringBuilder spannable = new SpannableStringBuilder(str);
        for(Integer currentindex : indexList){
            //变色处理
            spannable.setSpan(new ForegroundColorSpan(color), currentindex,
                    currentindex + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannable);
    }


    public void setTextKeyword(String str, String keyword, int color){
        if (CommonUtils.isEmpty(str))
            return;
        if(str.contains("<em>") && str.contains("</em>")){
            // The first tag pair gives the target text. That text is searched again in the
            // tag-free string, so every equal occurrence is coloured, not only the tagged one.
            int start = str.indexOf("<em>") + "<em>".length();
            int end = str.indexOf("</em>");
            String targetStr = str.substring(start, end);
            str = str.replaceAll("<em>|</em>","");
            setSpecifiedTextsColor(str, targetStr, color);
        }else if(!CommonUtils.isEmpty(keyword)){
            setSpecifiedTextsColor(str, keyword, color);
        }

    }
}
