package ru.talvovan.app_288000054416;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.badge.BundleUtils;
import app.badge.ResourceUtils;
import elements.ElementCodec;
import ru.talvovan.app_288000054416.utils.ConfirmDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
  /** The app-wide confirm dialog reports the pressed button's id, and closing it reports -1. */
  @Test
  public void confirmDialogReportsThePressedButton() {
    ContactsMainMenuActivity activity = Robolectric.setupActivity(ContactsMainMenuActivity.class);
    final int[] result = { 0 };
    DialogActivity.showDialog(activity, new ConfirmDialog("Контакты", "Удалить группу?", 2, -1), (dlg, id) -> result[0] = id, false);
    View yes = ShadowDialog.getLatestDialog().findViewById(2);
    assertNotNull(yes);
    yes.performClick();
    assertEquals(2, result[0]);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());

    DialogActivity.showDialog(activity, new ConfirmDialog("Контакты", "Удалить группу?", 2, -1), (dlg, id) -> result[0] = id, false);
    ShadowDialog.getLatestDialog().cancel();
    ShadowLooper.idleMainLooper();
    assertEquals(-1, result[0]);

    // a dialog that must be answered stays on Back
    ConfirmDialog answer = new ConfirmDialog("Контакты", "Удалить группу?", 2, -1);
    answer.setCancelable(false);
    result[0] = 0;
    DialogActivity.showDialog(activity, answer, (dlg, id) -> result[0] = id, false);
    ShadowDialog.getLatestDialog().onBackPressed();
    ShadowLooper.idleMainLooper();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(0, result[0]);
  }

  /** A WebDAV listing reads a file's size past 2 GB whole. */
  @Test
  public void webDavSizesPastTwoGigabytesReadWhole() throws Exception {
    java.util.ArrayList<app.badge.WebDavListing.WebDavEntry> list = app.badge.WebDavListing.parse(
        "<d:multistatus xmlns:d=\"DAV:\"><d:response><d:href>/dav/disk.img</d:href><d:propstat><d:prop>"
        + "<d:getcontentlength>3000000000</d:getcontentlength></d:prop></d:propstat></d:response></d:multistatus>",
        "http://localhost/dav/");
    assertEquals("2.8 ГБ", app.text.StringUtils.formatFileSize(list.get(0).getSize()));
  }

  /** Values that one screen stores as strings are read back as ints and booleans by the next. */
  @Test
  public void bundleValuesStoredAsStringsReadTyped() {
    Bundle b = new Bundle();
    BundleUtils.putString(b, "marks_try_open_reminder", "true");
    BundleUtils.putString(b, "mode", "3");
    BundleUtils.putString(b, "bad", "x");
    assertTrue(BundleUtils.getBoolean(b, "marks_try_open_reminder", false));
    assertEquals(3, BundleUtils.getInt(b, "mode", 0));
    assertEquals(7, BundleUtils.getInt(b, "bad", 7));
    assertFalse(BundleUtils.readInt(b, "absent", 1).found);
  }

  /** Drawable specs: layered names give a drawable; a spec of unknown names none. */
  @Test
  public void drawableSpecsAreParsed() {
    assertNotNull(ResourceUtils.getDrawable("@drawable;vmg_empty;vmg_context_menu_info"));
    assertNotNull(ResourceUtils.getDrawable("@drawable;vmg_empty_scale=2f;vmg_menu_tick"));
    assertNull(ResourceUtils.getDrawable("@drawable;no_such_name"));
  }

  /** Element keys are "type:id" and round-trip; a broken key gives no valid id. */
  @Test
  public void elementKeysRoundTrip() {
    String key = ElementCodec.encode(4, 9);
    assertEquals(4, ElementCodec.decode(key).kind);
    assertEquals(9, ElementCodec.decode(key).id);
    assertFalse(ElementCodec.isValidKey(ElementCodec.decode("garbage")));
  }
}
