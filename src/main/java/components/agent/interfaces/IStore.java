package components.agent.interfaces;

import java.util.List;

public interface IStore {
	/** Runs the SQL text as it is. */
	void execStatement(String sql) throws Exception;
	int execUpdate(String sql, Object... params) throws Exception;
	List<Object[]> query(String sql, Object... params) throws Exception;
}
