/*
 * Turns a formula dependency graph into a string for the page cache and back. Every node (with its
 * edges, weight and formula) and the row registrations go through Java serialization, encoded as
 * Base64. Deserializing builds a new DAGManager from the nodes and registers them under their rows
 * again, so its derived data is recomputed on first use.
 */
package kd.tmc.fpm.business.cache.serialize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Base64;

import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.spread.formula.impl.DAGManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;

public class DagManagerSerializer<T> {

    public String serialize(DAGManager<T> dagManager) {
        ArrayList<DAGNode<T>> nodes = new ArrayList<>(dagManager.getVertexMap().values());
        HashMap<Integer, ArrayList<T>> rowVals = new HashMap<>(8);
        dagManager.getRowVertexMap().forEach((row, vertexMap) -> rowVals.put(row, new ArrayList<>(vertexMap.keySet())));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(nodes);
            out.writeObject(rowVals);
        } catch (IOException e) {
            throw new KDBizException("serialize formula graph failed: " + e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public DAGManager<T> deserialize(String text) {
        List<DAGNode<T>> nodes;
        Map<Integer, List<T>> rowVals;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            nodes = (List<DAGNode<T>>) in.readObject();
            rowVals = (Map<Integer, List<T>>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDBizException("deserialize formula graph failed: " + e.getMessage());
        }
        DAGManager<T> dagManager = new DAGManager<>();
        nodes.forEach(dagManager::put);
        rowVals.forEach((row, vals) -> vals.forEach(val -> dagManager.get(row, val)));
        return dagManager;
    }
}
