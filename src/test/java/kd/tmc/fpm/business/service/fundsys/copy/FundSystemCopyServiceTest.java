/*
 * Calls fundSystemCopyService.copy by name on system 100 and checks what the copy created:
 * dimensions, members, check rules and templates point at the new system and its new members. The
 * copy gives members new ids, so the tests match them by number plus dimension type. Formulas that
 * store bracketed member ids are checked for the new ids. The count of non-period members taken
 * before the copy is the number the copy must create.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.call;
import static standin.JobTestSupport.created;
import static standin.JobTestSupport.load;
import static standin.JobTestSupport.stored;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The fund system copy, called by name as the body system list of another module does. */
class FundSystemCopyServiceTest {

    @Test
    void copiesSystemDimensionsMembersAndCheckRulesWithNewReferences() {
        load(EXAMPLE, "src/test/resources/jobsA-cases.json");
        QFilter ofSystem = new QFilter("bodysystem", "=", 100L);
        int dimensions = QueryServiceHelper.query("fpm_dimension", "id", new QFilter[]{ofSystem}).size();
        // Period members are left out of this count because it must equal the number of members
        // the copy creates.
        int members = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{ofSystem, new QFilter("dimtype", "!=", "Period")}).size();
        // copy returns the new system id, and every later reference check compares against it.
        Long newId = (Long) call("fundSystemCopyService", "copy", 100L, "fpm");
        DynamicObject system = stored(newId);
        assertEquals("集团资金计划体系V2.0", system.getString("name"));
        assertEquals(dimensions, created("fpm_dimension").size());
        assertEquals(2, created("fpm_inspection_config").size());

        Map<String, JSONObject> copied = created("fpm_member").stream().map(o -> (JSONObject) o)
                .collect(Collectors.toMap(o -> o.getString("number") + o.getString("dimtype"), o -> o));
        assertEquals(members, copied.size());
        Long income = copied.get("1000Subjects").getLong("id");
        Long sales = copied.get("1001Subjects").getLong("id");
        assertEquals(income, copied.get("1001Subjects").getJSONObject("parent").getLong("id"));
        // Member 1000's formula must list the new ids of its three children, so every bracketed id
        // in it has to be rewritten.
        assertEquals("[" + sales + "]+[" + copied.get("1002Subjects").getLong("id") + "]+[" + copied.get("1003Subjects").getLong("id") + "]",
                copied.get("1000Subjects").getString("formulavalue"));
        assertEquals(newId, stored(sales).getLong("dimension.bodysystem.id"));

        assertEquals(2, created("fpm_reportcheckrule").size());
        JSONObject rule = created("fpm_reportcheckrule").getJSONObject(0);
        assertEquals(newId, rule.getJSONObject("bodysysmanage").getLong("id"));
        assertEquals(sales, rule.getJSONArray("entryentity").getJSONObject(0).getJSONArray("mulmembers").getJSONObject(0)
                .getJSONObject("fbasedataid").getLong("id"));
        // checkdimensionvalue_tag is a JSON string, so the dimension and member ids inside it must
        // also be the copy's.
        assertEquals("[{\"dimensionId\":" + stored(sales).getLong("dimension.id") + ",\"memberParams\":[{\"dimensionId\":"
                + stored(sales).getLong("dimension.id") + ",\"dimensionMemberId\":" + sales + "}]}]", rule.getString("checkdimensionvalue_tag"));
        Long t01 = created("fpm_template").stream().map(o -> (JSONObject) o)
                .filter(o -> "T01".equals(o.getString("number"))).findFirst().get().getLong("id");
        // The second rule's template range points at the copied T01 and not at the source
        // template.
        assertEquals(t01, created("fpm_reportcheckrule").getJSONObject(1).getJSONArray("templaterange").getJSONObject(0)
                .getJSONObject("fbasedataid").getLong("id"));
    }

    @Test
    void copiesTemplatesOntoTheCopiedSystemDimensionsAndMembers() {
        load(EXAMPLE, "src/test/resources/fundsys-copy-template.json");
        Long newId = (Long) call("fundSystemCopyService", "copy", 100L, "fpm");
        Map<String, Long> members = created("fpm_member").stream().map(o -> (JSONObject) o)
                .collect(Collectors.toMap(o -> o.getString("number") + o.getString("dimtype"), o -> o.getLong("id")));
        Map<String, JSONObject> templates = created("fpm_template").stream().map(o -> (JSONObject) o)
                .collect(Collectors.toMap(o -> o.getString("number"), o -> o));
        // Five templates are copied, and T09 is checked field by field against the copied members
        // and templates.
        assertEquals(5, templates.size());
        JSONObject template = templates.get("T09");
        Long sales = members.get("1001Subjects");
        assertEquals(newId, template.getJSONObject("model").getLong("id"));
        JSONObject setting = template.getJSONArray("dimsettingentry").getJSONObject(0);
        assertEquals(stored(sales).getLong("dimension.id"), setting.getJSONObject("dim").getLong("id"));
        assertEquals(sales, setting.getJSONArray("plantemplatemember").getJSONObject(0).getJSONObject("fbasedataid").getLong("id"));
        JSONObject subject = template.getJSONArray("subjecttentry").getJSONObject(0);
        assertEquals(sales, subject.getJSONObject("subject").getLong("id"));
        assertEquals(members.get("1000Subjects"), subject.getJSONObject("parentsubject").getLong("id"));
        // The sub template and the stat analysis template references resolve to the copied T04 and
        // T03.
        assertEquals(templates.get("T04").getLong("id"), subject.getJSONObject("subtemplate").getLong("id"));
        assertEquals(templates.get("T03").getLong("id"), template.getJSONArray("statanalysistpl").getJSONObject(0)
                .getJSONObject("fbasedataid").getLong("id"));
        // The template formula keeps its parentheses while both bracketed ids are replaced.
        assertEquals("([" + sales + "]+[" + members.get("1002Subjects") + "])",
                template.getJSONArray("subjecttentry").getJSONObject(1).getString("formula"));
    }

    @Test
    void formulaIdsInParenthesesAreReplacedAndAnIdContainingAnotherStaysApart() {
        load(EXAMPLE);
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject("fpm_member");
        // Member 2130 is added because its id contains 213. The formula ([213]+[2130])-[211] then
        // shows whether replacing 213 leaves 2130 alone.
        member.set("id", 2130L);
        member.set("number", "1004");
        member.set("dimtype", "Subjects");
        member.set("dimension", stored(173L));
        member.set("bodysystem", stored(100L));
        member.set("parent", stored(210L));
        DynamicObject income = stored(210L);
        income.set("formulavalue", "([213]+[2130])-[211]");
        SaveServiceHelper.save(new DynamicObject[]{member, income});
        Long newId = (Long) call("fundSystemCopyService", "copy", 100L, "fpm");
        // The filter keeps only members of the new system, so the 1004 member saved above cannot
        // collide in the map with its copy if it is counted as created.
        Map<String, JSONObject> copied = created("fpm_member").stream().map(o -> (JSONObject) o)
                .filter(o -> newId.equals(o.getJSONObject("bodysystem").getLong("id")))
                .collect(Collectors.toMap(o -> o.getString("number") + o.getString("dimtype"), o -> o));
        // Worked case: 213 maps to the copy of 1003, 2130 to the copy of 1004, and 211 to the copy
        // of 1001, giving ([a]+[b])-[c] with the new ids.
        assertEquals("([" + copied.get("1003Subjects").getLong("id") + "]+[" + copied.get("1004Subjects").getLong("id") + "])-["
                + copied.get("1001Subjects").getLong("id") + "]",
                copied.get("1000Subjects").getString("formulavalue"));
    }
}
