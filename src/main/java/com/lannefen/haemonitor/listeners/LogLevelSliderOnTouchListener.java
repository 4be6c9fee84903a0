/*
 * Drives a vertical slider that picks a level from 0 to 10. Dragging the button changes the top
 * padding of its layout and snaps it to eleven evenly spaced positions, each mapped to a level,
 * with 10 at the top and 0 at the bottom. computeLevel updates the value text, button drawable,
 * colours and label whenever the level changes. setLevel places the button for a given level from
 * code, and getSelectedLevel reads the level back. The constructor looks up every view from the
 * activity and starts at level 5.
 */
package com.lannefen.haemonitor.listeners;

import android.app.Activity;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannefen.haemonitor.R;

public class LogLevelSliderOnTouchListener implements View.OnTouchListener {
  private Resources resources;

  private Button btnSlider;
  private LinearLayout sliderBtnLayout;
  private ImageView sliderScaleLayout;
  private TextView txtLogLevelLabel;
  private TextView txtLogLevelValue;

  /**
   * The finger's offset inside the button, recorded at ACTION_DOWN and subtracted during moves so
   * the button keeps its grip point under the finger.
   */
  private float touchPointY;
  /**
   * Starts at the field default of 0, so the constructor's computeLevel(5) counts as a change and
   * paints the views.
   */
  private int levelValue;

  public LogLevelSliderOnTouchListener(Activity activity) {
    resources = activity.getResources();
    sliderScaleLayout = (ImageView) activity.findViewById(R.id.slider_scale_background);
    sliderBtnLayout = (LinearLayout) activity.findViewById(R.id.slider_btn_layout);
    btnSlider = (Button) activity.findViewById(R.id.slider_btn);
    txtLogLevelValue = (TextView) activity.findViewById(R.id.txt_log_level_value);
    txtLogLevelLabel = (TextView) activity.findViewById(R.id.txt_log_level_label);

    computeLevel(5);

    // Half the button height serves as the grip offset until ACTION_DOWN records the real one.
    touchPointY = btnSlider.getHeight() / 2;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    boolean result = false;

    // Only touches on the slider button are consumed; touches on any other view return false.
    if (v.getId() == R.id.slider_btn) {
      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        result = true;

        touchPointY = event.getY();
        break;
      }

      case MotionEvent.ACTION_MOVE: {
        result = true;

        // The travel range is the scale height minus the button height plus 4 pixels, split into
        // 10 steps; for example, a scale of 304 and a button of 48 give 260, a step of 26 and a
        // half-step of 13.
        float containerMaxMargin = sliderScaleLayout.getLayoutParams().height - btnSlider.getLayoutParams().height + 4;
        float step = containerMaxMargin / 10;
        float stepCorrection = step / 2;

        int[] loc = new int[2];

        sliderBtnLayout.getLocationOnScreen(loc);

        int sliderBtnPosY = loc[1];

        // The new padding is the finger's screen Y minus the grip offset minus the layout's screen
        // top, clamped to the range 0 to containerMaxMargin.
        float marginTop = event.getRawY() - touchPointY - sliderBtnPosY;

        if (marginTop < 0) {
          marginTop = 0;
        } else if (marginTop > containerMaxMargin) {
          marginTop = containerMaxMargin;
        }

        // Snaps to the nearest step; with a step of 26, a marginTop of 40 misses i=1's range
        // (-13+26, 39] but falls in i=2's range (39, 65], so padding becomes 52 and the level
        // becomes 8.
        for (int i = 0; i <= 10; i++) {
          if ((marginTop > i * step - stepCorrection) && (marginTop <= i * step + stepCorrection)) {
            marginTop = i * step;

            // slider from the bottom
            int sliderIdx = 10 - i;

            computeLevel(sliderIdx);

            break;
          }
        }

        sliderBtnLayout.setPadding(0, (int) marginTop, 0, 0);

        break;
      }
      }
    }

    return result;
  }

  public void setLevel(int levelValue) {
    // Inverts the drag mapping; with the example step of 26, level 7 gives step 3 and a padding of
    // 78, and computeLevel(10 - step) receives 7 again.
    int step = 10 - levelValue;

    float containerMaxMargin = sliderScaleLayout.getLayoutParams().height - btnSlider.getLayoutParams().height + 4;
    float marginTop = (containerMaxMargin / 10) * step;

    // slider from the bottom
    sliderBtnLayout.setPadding(0, (int) marginTop, 0, 0);

    computeLevel(10 - step);
  }

  private void computeLevel(int value) {
    // Does nothing when the level is unchanged. Levels 0–1 are green, 2–3 light green, 4–6 yellow,
    // 7–8 orange and 9–10 red; a value outside 0–10 only updates the number.
    if (value != levelValue) {
      levelValue = value;

      txtLogLevelValue.setText(String.valueOf(levelValue));

      switch (levelValue) {
      case 0:
      case 1: {
        btnSlider.setBackgroundResource(R.drawable.slider_green);
        txtLogLevelValue.setTextColor(resources.getColor(R.color.green_level));
        txtLogLevelLabel.setTextColor(resources.getColor(R.color.green_level));
        // Within the green band, 0 is labelled none and 1 is labelled low.
        txtLogLevelLabel.setText(levelValue == 0 ? R.string.none : R.string.low);
        break;
      }

      case 2:
      case 3: {
        btnSlider.setBackgroundResource(R.drawable.slider_light_green);
        txtLogLevelValue.setTextColor(resources.getColor(R.color.light_green_level));
        txtLogLevelLabel.setTextColor(resources.getColor(R.color.light_green_level));
        txtLogLevelLabel.setText(R.string.low);
        break;
      }

      case 4:
      case 5:
      case 6: {
        btnSlider.setBackgroundResource(R.drawable.slider_yellow);
        txtLogLevelValue.setTextColor(resources.getColor(R.color.yellow_level));
        txtLogLevelLabel.setTextColor(resources.getColor(R.color.yellow_level));
        txtLogLevelLabel.setText(R.string.medium);
        break;
      }

      case 7:
      case 8: {
        btnSlider.setBackgroundResource(R.drawable.slider_orange);
        txtLogLevelValue.setTextColor(resources.getColor(R.color.orange_level));
        txtLogLevelLabel.setTextColor(resources.getColor(R.color.orange_level));
        txtLogLevelLabel.setText(R.string.high);
        break;
      }

      case 9:
      case 10: {
        btnSlider.setBackgroundResource(R.drawable.slider_red);
        txtLogLevelValue.setTextColor(resources.getColor(R.color.red_level));
        txtLogLevelLabel.setTextColor(resources.getColor(R.color.red_level));
        txtLogLevelLabel.setText(R.string.high);
        break;
      }
      }
    }
  }

  public Integer getSelectedLevel() {
    return levelValue;
  }
}
