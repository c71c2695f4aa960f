/*
 * Checks how SourceControlActionFactory maps a source-control name and endpoint map to an
 * implementation class, without any server.
 */
package com.ca.cdd.source_control.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ca.cdd.source_control.action.impl.BitBucketV1Action;
import com.ca.cdd.source_control.action.impl.BitBucketV2Action;
import com.ca.cdd.source_control.action.impl.GithubAction;
import com.ca.cdd.source_control.exceptions.SourceControlPluginException;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SourceControlActionFactoryTest {

    @Test
    void choosesTheBackendByName() {
        // A null name gives the GitHub action. Bitbucket with v2 gives the v2 class, but V2 gives
        // v1, so the version comparison is case-sensitive.
        assertInstanceOf(GithubAction.class, SourceControlActionFactory.getSourceControlAction(null, Map.of()));
        assertInstanceOf(BitBucketV2Action.class,
                SourceControlActionFactory.getSourceControlAction("Bitbucket", Map.of("bitbucketApiVersion", "v2")));
        assertInstanceOf(BitBucketV1Action.class,
                SourceControlActionFactory.getSourceControlAction("Bitbucket", Map.of("bitbucketApiVersion", "V2")));
        // Names are matched exactly, so lower-case github is unknown and raises
        // SourceControlPluginException with the name in brackets.
        SourceControlPluginException unknown = assertThrows(SourceControlPluginException.class,
                () -> SourceControlActionFactory.getSourceControlAction("github", Map.of()));
        assertEquals("Invalid source control: [github]", unknown.getMessage());
    }
}
