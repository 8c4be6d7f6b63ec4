// Stand-in of the data-cube (OLAP) server that the product's ShrekExecutor sends its commands to: an
// in-memory set of cubes, each keeping the dimensions and members it was sent. A sync replaces the
// members of a dimension; members whose parent is not in the dimension are rejected.
package kd.bos.olap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OlapServer {

    /** One member of a dimension; a null parent (or the dimension's own number) means top level. */
    public static final class Member {
        public final String number;
        public final String name;
        public final String parentNumber;

        public Member(String number, String name, String parentNumber) {
            this.number = number;
            this.name = name;
            this.parentNumber = parentNumber;
        }
    }

    private static final class Dimension {
        String name;
        final Map<String, Member> members = new LinkedHashMap<>();
    }

    private static final Map<String, Map<String, Dimension>> CUBES = new LinkedHashMap<>();

    private OlapServer() {
    }

    /**
     * Replaces the members of the dimension in the cube (both created when new). Throws
     * IllegalArgumentException, leaving the cube as it was, for an empty number, a repeated member
     * number, a parent that is not in the dimension, or a parent cycle.
     */
    public static synchronized void syncDimension(String cubeNumber, String dimNumber, String dimName, List<Member> members) {
        if (isEmpty(cubeNumber) || isEmpty(dimNumber)) {
            throw new IllegalArgumentException("cube and dimension need a number");
        }
        Map<String, Member> byNumber = new LinkedHashMap<>();
        for (Member member : members) {
            if (isEmpty(member.number)) {
                throw new IllegalArgumentException("member without number in dimension " + dimNumber);
            }
            if (byNumber.put(member.number, member) != null) {
                throw new IllegalArgumentException("member " + member.number + " repeated in dimension " + dimNumber);
            }
        }
        for (Member member : members) {
            Set<String> path = new HashSet<>();
            String parent = member.parentNumber;
            path.add(member.number);
            while (!isEmpty(parent) && !parent.equals(dimNumber)) {
                Member parentMember = byNumber.get(parent);
                if (parentMember == null) {
                    throw new IllegalArgumentException("parent " + parent + " of member " + member.number + " not in dimension " + dimNumber);
                }
                if (!path.add(parent)) {
                    throw new IllegalArgumentException("parent cycle at member " + member.number + " in dimension " + dimNumber);
                }
                parent = parentMember.parentNumber;
            }
        }
        Dimension dimension = CUBES.computeIfAbsent(cubeNumber, k -> new LinkedHashMap<>())
                .computeIfAbsent(dimNumber, k -> new Dimension());
        dimension.name = dimName;
        dimension.members.clear();
        dimension.members.putAll(byNumber);
    }

    /** Everything the server keeps, as plain maps and lists: cube -> dimension -> name and members. */
    public static synchronized Map<String, Object> report() {
        Map<String, Object> cubes = new LinkedHashMap<>();
        CUBES.forEach((cube, dims) -> {
            Map<String, Object> dimMap = new LinkedHashMap<>();
            dims.forEach((dimNumber, dim) -> {
                List<Map<String, Object>> memberList = new ArrayList<>();
                for (Member member : dim.members.values()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("number", member.number);
                    m.put("name", member.name);
                    m.put("parent", member.parentNumber);
                    memberList.add(m);
                }
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("name", dim.name);
                d.put("members", memberList);
                dimMap.put(dimNumber, d);
            });
            cubes.put(cube, dimMap);
        });
        return cubes;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
