/*
 * Makes every child view below a dataset rebuild its rows for a given State. For each child view
 * key it finds the view dataset, and when its unbound dataset exposes UnboundDatasetView it calls
 * that view's refreshRowArray(State) by reflection. Once all direct children are handled, it
 * recurses into each of them, so a level is refreshed before any grandchild.
 */
package com.dorbelia.framework.databroker.datasetfile;

import com.dorbelia.core.InterfaceQuery;
import com.dorbelia.core.UnsupportedInterfaceException;
import com.dorbelia.core.dataset.Dataset;
import com.dorbelia.core.logging.LoggingHub;
import com.dorbelia.core.state.State;
import com.dorbelia.framework.dataset.unbound.view.UnboundDatasetView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public class WorkAroundUtil {

  public static void refreshDatasetView(State state, Dataset dataset) {
    LoggingHub.getGeneralLogger().debug("Refreshing ChildViews for dataset : '" + dataset.getName() + "'");
    // Children are collected during the first pass so the recursion runs only after every direct
    // child has been refreshed.
    List<Dataset> children = new LinkedList<Dataset>();
    for (String key : dataset.getAllChildViewDatasetKeys()) {
      Dataset child = dataset.getChildDatasetView(key);
      children.add(child);
      try {
        UnboundDatasetView view = InterfaceQuery.queryInterface(child.getUnboundDataset(), UnboundDatasetView.class);
        try {
          // getDeclaredMethod searches only the view's own class, so a refreshRowArray inherited
          // from a superclass is not found and ends in the NoSuchMethodException branch;
          // setAccessible allows the call when the method is not public.
          Method method = view.getClass().getDeclaredMethod("refreshRowArray", new Class[] {State.class});
          method.setAccessible(true);
          LoggingHub.getGeneralLogger().debug("Refreshing View : '" + view.getName() + "'");
          method.invoke(view, new Object[] {state});
        }
        catch (SecurityException e) {
          // Each reflection failure is logged and skipped, so one bad view does not stop the
          // remaining children from being refreshed.
          LoggingHub.getGeneralLogger().error("Error Refreshing View", e);
        }
        catch (NoSuchMethodException e) {
          LoggingHub.getGeneralLogger().error("Error Refreshing View", e);
        }
        catch (IllegalArgumentException e) {
          LoggingHub.getGeneralLogger().error("Error Refreshing View", e);
        }
        catch (IllegalAccessException e) {
          LoggingHub.getGeneralLogger().error("Error Refreshing View", e);
        }
        catch (InvocationTargetException e) {
          LoggingHub.getGeneralLogger().error("Error Refreshing View", e);
        }
      }
      catch (UnsupportedInterfaceException e) {
        // unbound dataset is not a view
      }
    }
    // Recursion ends at datasets that have no child view keys.
    for (Dataset child:children){
      refreshDatasetView(state, child);
    }

  }

}
