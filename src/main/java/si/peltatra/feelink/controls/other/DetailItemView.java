/*
 * Inflates a three-label layout into this view and offers setters that write a number, a question
 * and a question item into those labels.
 */
package si.peltatra.feelink.controls.other;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import si.peltatra.feelink.R;

public class DetailItemView extends LinearLayout {

	private TextView lblNum;
    private TextView lblQuestion;
    private TextView lblQItem;

    public DetailItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (inflater != null) {
			// Passing this as the root attaches the inflated views to this view, so findViewById
			// on the returned view finds the labels.
			final View mainView = inflater.inflate(R.layout.detail_item, this);

            lblNum = (TextView)mainView.findViewById(R.id.lblQuestionNumber);
            lblQuestion = (TextView)mainView.findViewById(R.id.lblQuestion);
            lblQItem = (TextView)mainView.findViewById(R.id.lblQuestionItem);
		}
	}

    /**
     * Each setter writes straight to its label; the labels are set only when the constructor found
     * the inflater service.
     */
    public void setNumber(String aNumber){     lblNum.setText(aNumber); }
    public void setQuestion(String aQuestion){     lblQuestion.setText(aQuestion); }
    public void setQuestionItem(String aQuestionItem){   lblQItem.setText(aQuestionItem); }


}
