package com.welmenia.util.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自定义注解, 表示JSON序列化对应的字段名称
 *
 * <pre>
 *
 * public class Contents {
 *         @JsonKey("nickname")
 *         private String nickName;
 *
 *         @JsonKey("function_info_list")
 *         private List<FunctionInfo> functionInfoList;
 *
 *         @JsonKey("qualification_info")
 *         private QualificationInfo qualificationInfo;
 *
 *         ......
 * }
 *
 * </pre>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface JsonKey {

    /**
     * 该字段对应的序列化key值
     */
    String value();
}
