package product;

import ru.talvovan.app_288000054416.ApplicationCustom;
import ru.talvovan.app_288000054416.R;

/** The product's own title and subtitle for the about screen (editions with product info). */
public class ProductInfo {
  public static String getTitle() {
    return ApplicationCustom.getAppContext().getString(R.string.product_title);
  }

  public static String getSubtitle() {
    return ApplicationCustom.getAppContext().getString(R.string.product_subtitle);
  }
}
