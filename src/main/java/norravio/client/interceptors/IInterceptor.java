package norravio.client.interceptors;

import norravio.client.context.ICommand;

/**
 * A returned command may replace the input; later interceptors receive the returned one.
 */
public interface IInterceptor
{
    /**
     *
     * @return null for drop, item for accept
     */
    public ICommand process(ICommand item);
}
