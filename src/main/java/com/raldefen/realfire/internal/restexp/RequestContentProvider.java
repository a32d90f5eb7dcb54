/*
 * Supplies the entries for the request picker as one flat list in three sections: execution
 * history, saved scripts, then built-in endpoints. Each section starts with a header entry whose
 * URL begins with dashes and whose method is null. RequestSelectionListener relies on that prefix
 * to ignore the headers. The input object is never read.
 */
package com.raldefen.realfire.internal.restexp;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.restexp.model.RestRequest;
import com.raldefen.realfire.internal.view.scripts.SavedScriptManager;
import com.raldefen.realfire.internal.view.scripts.model.ScriptType;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.IStructuredContentProvider;

class RequestContentProvider implements IStructuredContentProvider {

  @Override
  public Object[] getElements(Object element) {
    List<RestRequest> requests = new ArrayList<>();

    requests.add(new RestRequest().setUrl("------ Execution History ------").setMethod(null));
    // History entries keep the service's order. Items whose JSON text fails to parse become null
    // and are filtered out.
    requests.addAll(ExecutionHistoryService.instance.getItemsByType(ScriptType.rest).stream()
        .map(item -> Dtils.tryOf(() -> JsonMapper.INSTANCE.toObject(item.getText(), RestRequest.class)).orElse(null))
        .filter(Objects::nonNull)
        .collect(Collectors.toList()));

    requests.add(new RestRequest().setUrl("------ Saved Scripts ------").setMethod(null));
    // Saved scripts take their display name from the script, skip entries that fail to parse, and
    // are sorted by name ignoring case.
    requests.addAll(SavedScriptManager.instance.getScriptsByType(ScriptType.rest).stream()
        .map(item -> Dtils.tryOf(() -> JsonMapper.INSTANCE.toObject(item.getText(), RestRequest.class).setName(item.getName())).orElse(null))
        .filter(Objects::nonNull)
        .sorted((a, b) -> Dtils.compareStringsIgnoreCase(a.getName(), b.getName()))
        .collect(Collectors.toList()));

    requests.add(new RestRequest().setUrl("------ Default APIs ------").setMethod(null));
    requests.addAll(RestEndpoints.endpoints);

    return requests.toArray();
  }
}
