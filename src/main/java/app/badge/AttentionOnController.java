package app.badge;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import core.IdFactory;
import marks.MarksStore;
import ru.talvovan.app_288000054416.BaseActivity;

/**
 * The attention mark of an object (a user): its power (1 simple, 2 important, 3 do not forget) and
 * comment, kept in mark store subtype (37) as "<power>;<escaped comment>" under the object id; edited
 * through the radio buttons and text of the attention screen.
 */
public class AttentionOnController {
  private final BaseActivity activity;
  private EditText text;
  private RadioButton simple;
  private RadioButton important;
  private RadioButton doNotForget;
  private ImageView simpleImage;
  private ImageView importantImage;
  private ImageView doNotForgetImage;
  private int subtype = 37;
  private int objectId;
  private int power;
  private String comment = "";

  public AttentionOnController(BaseActivity activity) {
    this.activity = activity;
  }

  /** The views of the attention screen (all may be null when the controller only keeps the values). */
  public void bindViews(EditText text, RadioButton simple, RadioButton important, RadioButton doNotForget,
      ImageView simpleImage, ImageView importantImage, ImageView doNotForgetImage) {
    this.text = text;
    this.simple = simple;
    this.important = important;
    this.doNotForget = doNotForget;
    this.simpleImage = simpleImage;
    this.importantImage = importantImage;
    this.doNotForgetImage = doNotForgetImage;
    if (simpleImage != null)
      animateIcon(simpleImage, iconFor(1), 1f);
    if (importantImage != null)
      animateIcon(importantImage, iconFor(2), 1f);
    if (doNotForgetImage != null)
      animateIcon(doNotForgetImage, iconFor(3), 1f);
  }

  /** Shows the mark (power 0 = none) of object objectId of store subtype; persist writes it too. */
  public void apply(int subtype, int objectId, int power, String comment, boolean persist) {
    saveAttention(subtype, objectId, power, comment, persist);
    if (simple != null)
      simple.setChecked(power == 1);
    if (important != null)
      important.setChecked(power == 2);
    if (doNotForget != null)
      doNotForget.setChecked(power == 3);
    if (text != null)
      text.setText(this.comment);
  }

  /** Takes the values; with persist they are stored (and sent) as well. */
  public void saveAttention(int subtype, int objectId, int power, String comment, boolean persist) {
    this.subtype = subtype;
    this.objectId = objectId;
    this.power = Math.max(0, power);
    this.comment = power > 0 && comment != null ? comment : "";
    if (persist)
      store();
  }

  private void store() {
    if (objectId <= 0)
      return;
    MarksStore.getMarks(IdFactory.create(3, subtype)).putString(String.valueOf(objectId),
        power > 0 ? power + ";" + TextUtils.htmlEncode(comment) : "");
  }

  /** The screen's Set: stores the chosen power and text; nothing chosen is refused. */
  public void save() {
    int chosen = simple != null && simple.isChecked() ? 1 : important != null && important.isChecked() ? 2
        : doNotForget != null && doNotForget.isChecked() ? 3 : 0;
    if (chosen == 0) {
      Toast.makeText(activity, "Выберите вид пометки", Toast.LENGTH_SHORT).show();
      return;
    }
    saveAttention(subtype, objectId, chosen, text == null ? comment : text.getText().toString().trim(), true);
  }

  /** The screen's Cancel: the edits are dropped, the stored mark stays. */
  public void cancel() {
    Logger.debug("AttentionOn", "cancelled " + subtype + ":" + objectId);
  }

  /** Stores the kept values. */
  public void setAttention() {
    store();
  }

  /** Takes the mark off. */
  public void removeAttention() {
    saveAttention(subtype, objectId, 0, "", true);
  }

  /** Shows icon spec on image at scale of the standard icon box. */
  public void animateIcon(ImageView image, String icon, float scale) {
    if (image == null)
      return;
    image.setImageDrawable(ResourceUtils.getDrawable(icon));
    ResourceUtils.Size box = ResourceUtils.getIconBox();
    ViewUtils.setSize(image, (int)(box.width * scale), (int)(box.height * scale));
  }

  /** The icon spec of a power. */
  public static String iconFor(int power) {
    switch (power) {
      case 1:
        return "@drawable;vmg_atton_green";
      case 2:
        return "@drawable;vmg_atton_yellow";
      case 3:
        return "@drawable;vmg_atton_red";
      default:
        return "@drawable;vmg_atton_gray";
    }
  }
}
