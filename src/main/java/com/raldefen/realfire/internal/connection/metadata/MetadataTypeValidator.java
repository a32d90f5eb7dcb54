/*
 * Compares the metadata type descriptions reported for an org against the reference data in
 * SfdcRefData.INSTANCE, and checks that reference data against the MetadataType enum. validate
 * loads the reference data, runs checkTypeRegistry, then compares each org type and its children
 * field by field. Every mismatch goes through recordProblem, which logs it and appends it to one
 * StringBuilder shared by the whole call. If anything was recorded, the collected text is posted
 * once through RestClient to the email-send URL.
 */
package com.raldefen.realfire.internal.connection.metadata;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.MetadataTypeInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.restclient.RestClient;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataTypeValidator
{
    private static final Logger logger = LoggerFactory.getLogger(MetadataTypeValidator.class);
    
    private List<String> checkedOrgs = new ArrayList<>();

    /**
     * Org and reference entries are matched by type name. The org list drives the loop, so
     * reference types the org does not report are covered only by the enum check in
     * checkTypeRegistry.
     */
    public void validate(SalesforceConnection conn, List<MetadataTypeInfo> orgTypeRegistry, List<MetadataTypeInfo> typeInfo)
    {
        // Runs before any lookup, because checkTypeRegistry and the loop below both read the
        // reference data.
        SfdcRefData.INSTANCE.init();
        
        checkedOrgs.clear();
        
        if (checkedOrgs.contains(conn.getSession().getOrgId()))
            return;
        
        checkedOrgs.add(conn.getSession().getOrgId());
        
        // Stays empty when every check passes, and that is what keeps the email from being sent at
        // the end.
        StringBuilder sb = new StringBuilder();

        checkTypeRegistry(sb);
        
        for (MetadataTypeInfo info: orgTypeRegistry)
        {
            
            MetadataTypeInfo  refInfo = SfdcRefData.INSTANCE.getMetadataType(info.getName());
            
            // An unknown type gets one message and then skips the field comparisons, which would
            // otherwise call methods on a null reference entry.
            if (refInfo == null)
            {
                recordProblem(sb, "*** Metadata type not registered: " + info);
                continue;
            }
       
            // The reference entry's folder is the receiver here, so reference entries are expected
            // to carry a non-null folder.
            if (!refInfo.getFolder().equals(info.getFolder()))
                recordProblem(sb, "*** Metadata type info wrong: Org Info: " + info.getName() + ".getRootFolder " + info.getFolder() + " vs Ref Info: " + refInfo.getFolder());

            if (refInfo.isInFolders() != info.isInFolders())
                recordProblem(sb, "*** Metadata type info wrong: Org Info: " + info.getName() + ".isInFolders " + info.isInFolders() + " vs Ref Info: " + refInfo.isInFolders());

            if (refInfo.isHasMetaXml() != info.isHasMetaXml())
                recordProblem(sb, "*** Metadata type info wrong: Org Info: " + info.getName() + ".isHasMetaXml " + info.isHasMetaXml() + " vs Ref Info: " + refInfo.isHasMetaXml());

            // The extension is compared only when the org reports one, so an org entry without an
            // extension never raises this message.
            if (info.getExtn() != null && Dtils.isUpdated(refInfo.getExtn(), info.getExtn()))
                recordProblem(sb, "*** Metadata type info wrong: Org Info: " + info.getName() + ".getExtn " + info.getExtn() + " vs Ref Info: " + refInfo.getExtn());
            
            // Each child is looked up by its own name in the same flat reference registry, not
            // under its parent's entry.
            for(MetadataTypeInfo child: info.getChildren())
            {
                MetadataTypeInfo refChild = SfdcRefData.INSTANCE.getMetadataType(child.getName());
                
                if (refChild == null)
                {
                    recordProblem(sb, "*** Metadata type not registered: " + child);
                    continue;
                }
                
                if (!refChild.getParentName().equals(child.getParentName()))
                    recordProblem(sb, "*** Metadata type info wrong: " + child.getName() + ".getParentName " + child.getFolder() + " vs " + refChild.getFolder());
            }
        }
        
        
        if (Dtils.isNotBlank(sb.toString()))
        {
            // The subject is fixed and the body is the accumulated problem text.
            RestClient.instance.postObjectAs(RealfireUrls.instance.emailSendUrl(), Dtils.mapOf("to", "support@vendor.example", 
                                "subject", "Missing/Wrong Metadata Type Info", 
                                "body", sb.toString()), null);
        }
        
    }

    /**
     * Checks in both directions: every reference type must be a valid enum name, and every enum
     * constant must have a reference entry. Types in the settings folder are exempt only from the
     * first direction.
     */
    private void checkTypeRegistry(StringBuilder sb)
    {
        SfdcRefData.INSTANCE.getMetadataTypeInfos().forEach(mdtype -> {
        	// Returning from the lambda skips just this entry, like continue in a loop.
        	if ("settings".equals(mdtype.getFolder()))
        		return;
            if (!MetadataType.isValid(mdtype.getName()))
                recordProblem(sb, "Type " + mdtype.getName() + " not in types enum");
        });
        
        for(MetadataType mdtype: MetadataType.values())
        {
            MetadataTypeInfo refData = SfdcRefData.INSTANCE.getMetadataType(mdtype.name());
            if (refData == null)
                recordProblem(sb, "Type " + mdtype.name() + " not in ref data"); 
        }
    }

    /**
     * Each message is followed by an HTML line break, so the posted body separates problems line
     * by line.
     */
    private void recordProblem(StringBuilder sb, String msg)
    {
        logger.warn(msg);
        sb.append(msg).append("<br/>");
    }
}
