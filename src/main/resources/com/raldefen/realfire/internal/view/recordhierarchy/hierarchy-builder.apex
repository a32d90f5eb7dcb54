// Logs the ${Object} records joined through ${ParentField} around record ${Id}: first the top record,
// with an empty parentId, then each level's children, so a parent's line always comes before its children's.
Id topId = '${Id}';
for (Integer level = 0; level < 50; level++) {
    ${Object} rec = [select Id, ${ParentField} from ${Object} where Id = :topId];
    if (rec.${ParentField} == null) {
        break;
    }
    topId = rec.${ParentField};
}
System.debug('parentId=, id=' + topId);
Set<Id> parents = new Set<Id>{ topId };
for (Integer level = 0; level < 50 && !parents.isEmpty(); level++) {
    Set<Id> children = new Set<Id>();
    for (${Object} child : [select Id, ${ParentField} from ${Object} where ${ParentField} in :parents]) {
        System.debug('parentId=' + child.${ParentField} + ', id=' + child.Id);
        children.add(child.Id);
    }
    parents = children;
}
