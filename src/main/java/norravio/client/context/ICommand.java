/*
 * Common type for queued commands, exposing the namespace path each one targets.
 */
package norravio.client.context;

import norravio.client.common.NorravioPath;

public interface ICommand {
    NorravioPath getNorravioPath();
}
