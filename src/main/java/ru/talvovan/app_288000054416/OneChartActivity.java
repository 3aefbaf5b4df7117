package ru.talvovan.app_288000054416;

import android.os.Bundle;
import android.view.View;

import app.badge.BundleUtils;

/**
 * Экран одного графика
 */
public class OneChartActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Ключ ИД графика в сохранённом состоянии
     */
    private static final String CHART_ID_TAG = "CHART_ID_TAG";
    /**
     * ИД графика
     */
    private int chartId = -1;
    /**
     * Заголовок графика
     */
    private String chartLabel = "";

    /**
     * Дата последнего обновления
     */
    private int lastDate = 0;

    @Override
    public void onClick(View v) {
    }

    /**
     * Only chartId is saved, under CHART_ID_TAG. A null bundle is skipped and failures are
     * swallowed.
     */
    @Override
    public void saveState(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        try {
            // сохраняем ИД графика
            BundleUtils.putInt(bundle, CHART_ID_TAG, chartId);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public String getDebugInfo() {
        return String.format("OneChartActivity:id=%d;lastDate=%d", chartId, lastDate);
    }

}
