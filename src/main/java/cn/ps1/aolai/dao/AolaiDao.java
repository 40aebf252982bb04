/*
 * Declares the data-access operations as a MyBatis mapper interface registered as a Spring
 * repository. Schema changes take a string map. Row operations take an argument map plus a data or
 * condition map. Queries return each row as a map of strings.
 */
package cn.ps1.aolai.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AolaiDao {

    void create(Map<String,String> metasql);

    void drop(Map<String,String> metasql);

    void alter(Map<String,String> metasql);

    List<Map<String,String>> query(@Param("sql") String sql);

    int addOne(@Param("map") Map<String,String> argmap,@Param("data") Map<String,Object> data);

    int batchAdd(@Param("map") Map<String,String> argmap,@Param("data") Map<String,Object> data,
                      @Param("list") List<Map<String,Object>> params);

    Map<String,String> findOne(@Param("map") Map<String,String> argmap,@Param("cond") Map<String,Object> cond);

    List<Map<String,String>> findList(@Param("map") Map<String,String> argmap,@Param("cond") Map<String,Object> cond);

    int update(@Param("map") Map<String,String> argmap,@Param("values") Map<String,Object> values, @Param("cond") Map<String,Object> cond);

    int delete(@Param("map") Map<String,String> argmap,@Param("cond") Map<String,Object> cond);

    int exists(@Param("map") Map<String,String> argmap,@Param("cond") Map<String,Object> cond);

    List<Map<String,String>> getMenuRole(Map<String,Object> params);

    List<Map<String,String>> getActionRole(Map<String,Object> params);

    List<Map<String,String>> getMetaTable();
}
