/*
 * Demo screen that lists the names of VmgResourceNames constants starting with "vmg_" through a
 * VmgDemoAdapter, and uses two buttons to change that adapter's scale. onCreate gathers the names
 * by reflection. Each click steps the scale by 10 and shows the adapter's scalePercent as a whole
 * percentage.
 */
package ru.talvovan.app_288000054416;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.VmgDemoAdapter;

import app.badge.ListStyler;
import app.badge.Logger;

import resources.VmgResourceNames;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class VMGDemoActivity extends BaseActivity implements View.OnClickListener {

  private TextView currentValueText;
  /**
   * Serves both as the list's adapter and as the scale controller for the buttons.
   */
  private VmgDemoAdapter resourceController;

  private ArrayList<String> getVmgResourceNames() {
    ArrayList<String> resourceList=new ArrayList<String>();
    Class<?> clazz=VmgResourceNames.class;
    // getFields returns public fields only, including inherited ones, in no guaranteed order.
    for (Field constantField:clazz.getFields()) {
      try {
        String fieldName=constantField.getName();
        if (fieldName==null) continue;
        // The prefix test is case-sensitive; any name without "vmg_" at its start is skipped.
        if (!fieldName.startsWith("vmg_")) continue;
        resourceList.add(fieldName);
      } catch (Exception e) {
        Logger.logException(e);
      }
    }
    return (resourceList);
  }

  @Override
  public void invalidateActionBar() {
    super.invalidateActionBar();
    setActionBarTitle("VMG-ресурсы");
    refreshActionBar();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.vmgDemoBtnDec:{
        resourceController.changeScale(-10.0f);
        // Shows the value rounded to a whole number with a percent sign; for example, 90.0 becomes
        // "90%".
        currentValueText.setText(String.format("%.0f%%",resourceController.scalePercent));
      } break;
      case R.id.vmgDemoBtnInc:{
        resourceController.changeScale(10.0f);
        currentValueText.setText(String.format("%.0f%%",resourceController.scalePercent));
      } break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_vmg_demo);
    currentValueText=(TextView)findViewById(R.id.vmgDemoCurrValue);
    Button b;
    // Both buttons share this activity as their listener, and onClick tells them apart by view id.
    b=(Button)findViewById(R.id.vmgDemoBtnInc);
    Button button=b;
    b=(Button)findViewById(R.id.vmgDemoBtnDec);
    Button button2=b;
    button.setOnClickListener(this);
    button2.setOnClickListener(this);
    ListView listView=(ListView)findViewById(R.id.vmgDemoListView);
    // The list is styled before the adapter is attached.
    ListStyler.apply(listView,this,true);
    VmgDemoAdapter vdma=new VmgDemoAdapter(this,getVmgResourceNames());
    resourceController=vdma;
    listView.setAdapter(vdma);
  }

}
